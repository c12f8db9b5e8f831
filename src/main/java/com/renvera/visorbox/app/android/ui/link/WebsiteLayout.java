/*
 * Shows one website link as a row whose title is a tappable HTML link built from the link's url
 * and label.
 */
package com.renvera.visorbox.app.android.ui.link;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvera.visorbox.app.android.R;

public class WebsiteLayout
        extends LinearLayout {

    private TextView labelTitle;

    private String label;

    private String url;

    public WebsiteLayout(Context context, String label, String url) {
        super(context);

        this.label = label;
        this.url = url;

        initUi(context);
    }

    private void initUi(Context context) {
        super.setOrientation(LinearLayout.VERTICAL);
        super.setGravity(Gravity.CENTER_VERTICAL);
        super.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        View rootView = inflate(context, R.layout.layout_link_website, this);

        labelTitle = rootView.findViewById(R.id.labelTitle);
        // LinkMovementMethod makes the anchor spans in the text respond to taps; without it the
        // link would display but not open.
        labelTitle.setMovementMethod(LinkMovementMethod.getInstance());
        // The template receives url as its first argument and label as its second, and
        // FROM_HTML_MODE_COMPACT parses the result into styled spans.
        labelTitle.setText(Html.fromHtml(String.format(getContext().getResources().getString(R.string.htmlLinkTemplate), url, label), Html.FROM_HTML_MODE_COMPACT));
    }
}
