/*
 * Wraps the message, instruction and help views found under a given root view of a connection
 * screen. The setters return the helper so calls can be chained. The help button starts hidden and
 * is shown only while a click listener is set. An empty message hides its view with INVISIBLE,
 * which keeps its layout space.
 */
package com.norlevex.nca;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ConnectInfoHelper {

    TextView connectMessage;
    TextView connectInstruction;
    Button help;

    public ConnectInfoHelper(View root) {

        help = root.findViewById(R.id.help);
        // Hidden at construction, so a screen that never sets a help action shows no help button.
        help.setVisibility(View.GONE);
        connectMessage = root.findViewById(R.id.connectMessage);
        connectInstruction = root.findViewById(R.id.connectInstruction);
    }

    public ConnectInfoHelper setHelpClickListener(View.OnClickListener onClickListener) {
        if(this.help != null) {
            help.setOnClickListener(onClickListener);
            if(onClickListener != null) {
                help.setVisibility(View.VISIBLE);
            } else {
                help.setVisibility(View.GONE);
            }
        }

        return this;
    }

    public ConnectInfoHelper setMessage(int resourceId) {
        // Resource ids below 1, such as 0, are treated as no message.
        if(resourceId < 1) {
            connectMessage.setVisibility(View.INVISIBLE);
        } else {
            connectMessage.setText(resourceId);
            connectMessage.setVisibility(View.VISIBLE);
        }

        return this;
    }

    /**
     * Unlike setMessage, the instruction setters never change visibility, so an empty instruction
     * leaves its view visible but blank.
     */
    public ConnectInfoHelper setInstruction(int resourceId) {
        connectInstruction.setText(resourceId);
        return this;
    }

    public ConnectInfoHelper setMessage(String msg) {
        connectMessage.setText(msg);
        if(msg == null || msg.length() == 0) {
            connectMessage.setVisibility(View.INVISIBLE);
        } else {
            connectMessage.setVisibility(View.VISIBLE);
        }

        return this;
    }

    public ConnectInfoHelper setInstruction(String msg) {
        connectInstruction.setText(msg);
        return this;
    }

}
