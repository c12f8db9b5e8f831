/*
 * Describes one command for a box: its control code bytes, an optional extra payload, whether
 * authorization is needed, a return code, and the response collected so far. Static factories
 * build each command kind. A JSON constructor and toJson round-trip all fields, with byte arrays
 * as base64. The payload is sent through repeated getNextChunkOfExtraData calls while
 * hasNextChunkOfExtraData is true; a shared pointer tracks progress, and resetExtraDataPointer
 * rewinds it for a resend. Incoming bytes are gathered with appendResponse.
 */
package com.renvera.visorbox.detector.android.visorbox.bt;

import android.content.Context;

import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Ints;
import com.renvera.visorbox.detector.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VisorBoxCommand {
    /**
     * Chunk size in bytes. A 0xDE marker is inserted every four chunks, that is every 128 bytes.
     */
    private static final int VB_BUFF_SIZE = 32;

    public static final int RC_QUEUED = -1;
    public static final int RC_SUCCESS = 0;
    public static final int RC_TIMEOUT = 1;
    public static final int RC_CONNECTION_FAILED = 2;
    public static final int RC_WRONG_PASSWORD = 3;

    /**
     * Whitelist checked by updateReturnCode and the JSON constructor. Values that are not in it
     * are ignored.
     */
    public static final int[] ReturnCodeValueArray = {
            RC_QUEUED,
            RC_SUCCESS,
            RC_TIMEOUT,
            RC_CONNECTION_FAILED,
            RC_WRONG_PASSWORD
    };

    public static final int ID_GET_HEADER = 0;
    public static final int ID_GET_BODY = 1;
    public static final int ID_GET_DIGITAL_VERSION = 2;
    public static final int ID_PLAY_TOK_AND_SPEAK_ANNOUNCEMENT = 5;
    public static final int ID_ADJUST_PLAYBACK_VOLUME = 6;
    public static final int ID_PLAY_TOK = 7;
    public static final int ID_SPEAK_ANNOUNCEMENT = 8;
    public static final int ID_ENABLE_LED = 9;
    public static final int ID_RESET = 10;
    public static final int ID_SET_HEADER = 11;
    public static final int ID_SET_BODY = 12;
    public static final int ID_UPDATE_BT_NAME = 13;

    /**
     * Whitelist checked by the JSON constructor, which throws JSONException for any id not listed
     * here.
     */
    public static final int[] CommandIdValueArray = {
            ID_GET_HEADER,
            ID_GET_BODY,
            ID_GET_DIGITAL_VERSION,
            ID_PLAY_TOK_AND_SPEAK_ANNOUNCEMENT,
            ID_ADJUST_PLAYBACK_VOLUME,
            ID_SPEAK_ANNOUNCEMENT,
            ID_PLAY_TOK,
            ID_ENABLE_LED,
            ID_RESET,
            ID_SET_HEADER,
            ID_SET_BODY,
            ID_UPDATE_BT_NAME
    };

    public static VisorBoxCommand getHeader(){
        return new VisorBoxCommand(ID_GET_HEADER, new byte[]{'R'}, null, false);
    }

    public static VisorBoxCommand getBody(){
        return new VisorBoxCommand(ID_GET_BODY, new byte[]{'r'}, null, false);
    }

    public static VisorBoxCommand getDigitalVersion(){
        return new VisorBoxCommand(ID_GET_DIGITAL_VERSION, new byte[]{'t'}, null, false);
    }

    public static VisorBoxCommand playTokAndSpeakAnnouncement(){
        return new VisorBoxCommand(ID_PLAY_TOK_AND_SPEAK_ANNOUNCEMENT, new byte[]{'o'}, null, false);
    }

    /**
     * Levels outside 1 to 9 become 1. The level is sent as an ASCII digit followed by 'z': level 5
     * gives 48+5=53, which is '5'.
     */
    public static VisorBoxCommand adjustPlaybackVolume(int volumeLevel){
        if (volumeLevel < 1 || volumeLevel > 9)
            volumeLevel = 1;
        return new VisorBoxCommand(ID_ADJUST_PLAYBACK_VOLUME, new byte[]{(byte)(48+volumeLevel), 'z'}, null, false);
    }

    public static VisorBoxCommand speakAnnouncement(){
        return new VisorBoxCommand(ID_SPEAK_ANNOUNCEMENT, new byte[]{'s'}, null, false);
    }

    public static VisorBoxCommand playTok(){
        return new VisorBoxCommand(ID_PLAY_TOK, new byte[]{'S'}, null, false);
    }

    public static VisorBoxCommand enableLed(){
        return new VisorBoxCommand(ID_ENABLE_LED, new byte[]{'C'}, null, false);
    }

    public static VisorBoxCommand reset(){
        return new VisorBoxCommand(ID_RESET, new byte[]{'Q'}, null, false);
    }

    /**
     * Uses the platform default charset. A null header throws NullPointerException. The text goes
     * out as chunked extra data and needs authorization, like setBody and updateBtName.
     */
    public static VisorBoxCommand setHeader(String header){
        return new VisorBoxCommand(ID_SET_HEADER, new byte[]{(byte)0xEC}, header.getBytes(), true);
    }

    public static VisorBoxCommand setBody(String body){
        return new VisorBoxCommand(ID_SET_BODY, new byte[]{(byte)0xED}, body.getBytes(), true);
    }

    /**
     * The name is "vB" followed by the current time in whole seconds. For example, 1234567 ms
     * gives "vB1234".
     */
    public static VisorBoxCommand updateBtName(){
        String name = String.format("vB%1$s", Long.toString(System.currentTimeMillis()/1000));
        return new VisorBoxCommand(ID_UPDATE_BT_NAME, new byte[]{'K'}, name.getBytes(), true);
    }

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_CONTROL_CODE = "controlCode";
    private static final String JSON_KEY_EXTRA_DATA = "extraData";
    private static final String JSON_KEY_AUTHORIZATION_REQUIRED = "authorizationRequired";
    private static final String JSON_KEY_RETURN_CODE = "returnCode";
    private static final String JSON_KEY_RESPONSE = "response";

    public static final String JSON_SERIALIZED = "jsonVisorBoxCommandSerialized";

    /**
     * Returns null for null input, malformed JSON, an unknown id, or a missing control code or
     * authorization flag.
     */
    public static VisorBoxCommand fromString(String jsonData){
        try {
            return new VisorBoxCommand(new JSONObject(jsonData));
        } catch (JSONException | NullPointerException e) {
            //fallback
            return null;
        }
    }

    /**
     * extraData, returnCode and response are optional. A missing or unlisted return code leaves
     * RC_QUEUED. The pointer always starts at 0, so a deserialized command sends its payload from
     * the beginning.
     */
    public VisorBoxCommand(JSONObject data) throws JSONException {
        int idValue = data.getInt(JSON_KEY_ID);
        if (Ints.contains(CommandIdValueArray, idValue))
            id = idValue;
        else
            throw new JSONException("Invalid id");
        controlCode = BaseEncoding.base64().decode(data.getString(JSON_KEY_CONTROL_CODE));
        extraData = null;
        try {
            extraData = BaseEncoding.base64().decode(data.getString(JSON_KEY_EXTRA_DATA));
        } catch (JSONException err) {
        }
        extraDataPointer = 0;
        authorizationRequired = data.getBoolean(JSON_KEY_AUTHORIZATION_REQUIRED);
        returnCode = RC_QUEUED;
        try {
            int returnCodeValue = data.getInt(JSON_KEY_RETURN_CODE);
            if (Ints.contains(ReturnCodeValueArray, returnCodeValue))
                returnCode = returnCodeValue;
        } catch (JSONException err) {
        }
        response = null;
        try {
            response = BaseEncoding.base64().decode(data.getString(JSON_KEY_RESPONSE));
        } catch (JSONException err) {
        }
    }

    /**
     * Maps each known code to a localized string. Any other value is formatted into the generic
     * unknown-error message.
     */
    public static String returnCodeToString(Context context, int returnCode){
        switch(returnCode){
            case RC_QUEUED:
                return context.getResources().getString(R.string.vbQueued);
            case RC_SUCCESS:
                return context.getResources().getString(R.string.vbSuccess);
            case RC_CONNECTION_FAILED:
                return context.getResources().getString(R.string.vbErrorConnectionFailed);
            case RC_TIMEOUT:
                return context.getResources().getString(R.string.vbErrorTimeout);
            case RC_WRONG_PASSWORD:
                return context.getResources().getString(R.string.vbErrorWrongPassword);
            default:
                return String.format(context.getResources().getString(R.string.messageUnknownError), returnCode);
        }
    }

    private int id;
    private byte[] controlCode;
    private byte[] extraData;
    /**
     * Index of the next payload byte to send. It ends at length+1 once the 0x03 terminator has
     * been emitted.
     */
    private int extraDataPointer;
    private boolean authorizationRequired;

    private int returnCode;

    private byte[] response;

    private VisorBoxCommand(int id, byte[] controlCode, byte[] extraData, boolean authorizationRequired){
        this.id = id;
        this.controlCode = controlCode;
        this.extraData = extraData;
        this.extraDataPointer = 0;
        this.authorizationRequired = authorizationRequired;
        this.returnCode = RC_QUEUED;
        this.response = null;
    }

    public int getId(){
        return id;
    }

    public byte[] getControlCode(){
        return controlCode;
    }

    public byte[] getExtraData(){
        return extraData;
    }

    /**
     * True only before the first chunk of a non-null payload has been taken.
     */
    public boolean isAtFirstChunkOfExtraData(){
        return (extraData != null && extraDataPointer == 0);
    }

    /**
     * Uses <= so that it stays true when the pointer equals the length. That leaves one more call
     * to emit the terminator, and it turns false only at length+1.
     */
    public boolean hasNextChunkOfExtraData(){
        return (extraData != null && extraDataPointer <= extraData.length);
    }

    /**
     * Returns an empty array when there is no payload. Trace for 70 bytes: the calls return 0-31,
     * then 32-63, then 64-69 plus 0x03. For 160 bytes: four calls cover 0-127, the fifth returns
     * 0xDE plus 128-159, and the sixth returns 0x03 alone. An empty payload yields just 0x03.
     */
    public byte[] getNextChunkOfExtraData() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (extraData != null) {
            // No marker is added before the first chunk or before a bare terminator, because data
            // must remain.
            if (extraDataPointer > 0 && extraDataPointer < extraData.length && extraDataPointer % (4 * VB_BUFF_SIZE) == 0){
                //marker before every further block of 4 chunks
                outputStream.write(new byte[]{(byte) 0xDE});

            }
            if (extraDataPointer+VB_BUFF_SIZE <= extraData.length) {
                Timber.d("copy bytes " + extraDataPointer + " - " + (extraDataPointer + VB_BUFF_SIZE));
                outputStream.write(Arrays.copyOfRange(extraData, extraDataPointer, extraDataPointer + VB_BUFF_SIZE));
                extraDataPointer += VB_BUFF_SIZE;
            } else {
                if (extraDataPointer < extraData.length) {
                    Timber.d("copy Bytes " + extraDataPointer + " - " + extraData.length);
                    outputStream.write(Arrays.copyOfRange(extraData, extraDataPointer, extraData.length));
                    extraDataPointer = extraData.length;
                }
                // Also runs right after the tail copy, so the last partial chunk and the
                // terminator travel in the same array.
                if (extraDataPointer == extraData.length) {
                    //end of data
                    outputStream.write(new byte[]{0x03});
                    extraDataPointer++;
                }
            }
        }
        return outputStream.toByteArray();
    }

    public void resetExtraDataPointer(){
        extraDataPointer = 0;
    }

    public boolean isAuthorizationRequired(){
        return authorizationRequired;
    }

    public int getReturnCode(){
        return returnCode;
    }

    /**
     * Codes that are not in ReturnCodeValueArray leave the current value unchanged.
     */
    public void updateReturnCode(int returnCode){
        if (Ints.contains(ReturnCodeValueArray, returnCode))
            this.returnCode = returnCode;
    }

    /**
     * False for both null and zero-length responses.
     */
    public boolean hasResponse(){
        return (response != null && response.length > 0);
    }

    public byte[] getResponse(){
        return response;
    }

    /**
     * Concatenates onto the existing bytes. On an IOException the response is left unchanged.
     */
    public void appendResponse(byte[] data){
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            if (response != null) {
                outputStream.write(response);
            }
            outputStream.write(data);
        } catch (IOException err){
            //fallback
            return;
        }
        response = outputStream.toByteArray();
    }

    public void clearResponse(){
        response = null;
    }

    /**
     * Null extraData and response are omitted, which the JSON constructor treats as absent.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_KEY_ID, id);
        jsonObject.put(JSON_KEY_CONTROL_CODE, BaseEncoding.base64().encode(controlCode));
        if (extraData != null) {
            jsonObject.put(JSON_KEY_EXTRA_DATA, BaseEncoding.base64().encode(extraData));
        }
        jsonObject.put(JSON_KEY_AUTHORIZATION_REQUIRED, authorizationRequired);
        jsonObject.put(JSON_KEY_RETURN_CODE, returnCode);
        if (response != null) {
            jsonObject.put(JSON_KEY_RESPONSE, BaseEncoding.base64().encode(response));
        }
        return jsonObject;
    }

    /**
     * Decodes the control code with the default charset. For the two-byte volume command at level
     * 3, this gives "3z".
     */
    @Override
    public String toString(){
        return new String(controlCode);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof VisorBoxCommand))
            return false;
        VisorBoxCommand other = (VisorBoxCommand) obj;
        if (id != other.getId())
            return false;
        return true;
    }
}
