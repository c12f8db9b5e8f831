/*
 * Groups a list of commands for one device, identified by an id and an address. The Builder
 * collects these, and build logs and returns null when the id or address is missing or the list is
 * empty. fromString parses the layout written by toJson; parse errors are logged, and whatever the
 * builder gathered is still passed to build. wasSuccessful reports true only when every command
 * has RC_SUCCESS.
 */
package com.renvera.visorbox.detector.android.visorbox.bt;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VisorBoxRequest {
    public static class Builder {
        private String id = null;
        private String address = null;

        private ArrayList<VisorBoxCommand> commandList = new ArrayList<>();

        public Builder setId(String id){
            this.id = id;
            return this;
        }

        public Builder setAddress(String address){
            this.address = address;
            return this;
        }

        public Builder addCommand(VisorBoxCommand command){
            commandList.add(command);
            return this;
        }

        /**
         * Checks id, then address, then the list, and logs only the first problem found.
         */
        public VisorBoxRequest build(){
            if (id == null)
                Timber.e("device id is null");
            else if (address == null)
                Timber.e("device address is null");
            else if (commandList.isEmpty())
                Timber.e("command list is empty");
            else
                return new VisorBoxRequest(this);
            return null;
        }
    }

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_ADDRESS = "address";
    private static final String JSON_KEY_COMMAND_LIST = "commandList";

    public static final String JSON_SERIALIZED = "jsonVisorBoxRequestSerialized";

    /**
     * Commands parsed before an error are kept. If the third of five command objects is invalid,
     * the request is built with the first two. A missing id or address gives null.
     */
    public static VisorBoxRequest fromString(String jsonData){
        Builder builder = new Builder();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            builder.setId(jsonObject.getString(JSON_KEY_ID));
            builder.setAddress(jsonObject.getString(JSON_KEY_ADDRESS));
            JSONArray commandList = jsonObject.getJSONArray(JSON_KEY_COMMAND_LIST);
            for(int i = 0; i < commandList.length(); i++)
                builder.addCommand(new VisorBoxCommand(commandList.getJSONObject(i)));
        } catch (JSONException | NullPointerException e) {
            Timber.e("fromString error: %1$s", e.toString());
        }
        return builder.build();
    }

    private String id;
    private String address;

    private ArrayList<VisorBoxCommand> commandList;

    private VisorBoxRequest(Builder builder){
        this.id = builder.id;
        this.address = builder.address;
        // The builder's list is shared by reference, so commands added to the builder later also
        // appear in the request.
        this.commandList = builder.commandList;
    }

    public String getId(){
        return id;
    }

    public String getAddress(){
        return address;
    }

    public ArrayList<VisorBoxCommand> getCommandList(){
        return commandList;
    }

    /**
     * Returns the first command with that id, or null when there is none.
     */
    public VisorBoxCommand getCommandFromList(int commandId){
        for (VisorBoxCommand visorBoxCommand: commandList) {
            if (visorBoxCommand.getId() == commandId) {
                return visorBoxCommand;
            }
        }
        return null;
    }

    /**
     * Any command still RC_QUEUED, or failed, makes this false.
     */
    public boolean wasSuccessful(){
        for (VisorBoxCommand visorBoxCommand: commandList) {
            if (visorBoxCommand.getReturnCode() != VisorBoxCommand.RC_SUCCESS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Commands whose toJson throws are dropped. If none serialize, the list key is omitted, and
     * fromString on that output returns null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_KEY_ID, id);
        jsonObject.put(JSON_KEY_ADDRESS, address);
        JSONArray commandList = new JSONArray();
        for(VisorBoxCommand visorBoxCommand: this.commandList) {
            try {
                commandList.put(visorBoxCommand.toJson());
            } catch (JSONException err) {
            }
        }
        if (commandList.length() > 0) {
            try {
                jsonObject.put(JSON_KEY_COMMAND_LIST, commandList);
            } catch (JSONException err) {
            }
        }
        return jsonObject;
    }

    @Override
    public String toString(){
        try {
            // Puts the address on its own line ahead of the full JSON.
            return address + "\n" + toJson().toString();
        } catch (JSONException e) {
            return address + "\nInvalid request";
        }
    }
}
