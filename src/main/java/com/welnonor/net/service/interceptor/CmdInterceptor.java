/*
 * Turns a sent command into a readable, localized log line. intercept switches on the command
 * keyword and builds text from Android string resources plus parts of the raw comma-separated
 * command. Unknown keywords, and a "get" that is not the status query, return null.
 */
package com.welnonor.net.service.interceptor;

import android.content.Context;

import com.welnonor.net.R;

public class CmdInterceptor implements Interceptor<String> {

    @Override
    public String intercept(Context context, String logCmd, String rawCmd) {
        String result = null;
        // logCmd must not be null, since a switch on a null String throws NullPointerException.
        switch (logCmd) {
            case "capture"://"capture,all,*.ch0"
                // split[2] "*.ch0" loses "*.ch" and leaves "0", which is appended after the
                // channel label. A raw command with fewer than three fields throws
                // ArrayIndexOutOfBoundsException.
                String[] split = rawCmd.split(",");
                result = context.getString(R.string.service_capture);
                result += "  " + context.getString(R.string.service_channel) + split[2].replace("*.ch", "");
                break;
            case "get": {
                // A null rawCmd, or any arguments other than "get,status,all", leave result null.
                if (rawCmd != null) {
                    if (rawCmd.equals("get,status,all")) {
                        result = context.getString(R.string.device_zone_refresh);//"更新防区状态"
                    }
                }
            }
            break;
            case "bypass": {
                // Appends the third field when present, else the second: "bypass,a,5" and
                // "bypass,5" both append "5". A single-field command throws
                // ArrayIndexOutOfBoundsException.
                String[] split2 = rawCmd.split(",");
                result = context.getString(R.string.service_request_bypass);
                if (split2.length>2){
                    result += split2[2];
                } else {
                    result += split2[1];
                }
            }
            break;
            case "unbypass": {
                // Same field choice as bypass, but with the unbypass prefix.
                String[] split2 = rawCmd.split(",");
                result = context.getString(R.string.service_request_unbypass);
                if (split2.length>2){
                    result += split2[2];
                } else {
                    result += split2[1];
                }
            }
            break;
            case "open": {
                result = context.getString(R.string.service_request_open);
            }
            break;
            case "away": {
                result = context.getString(R.string.service_request_away);
            }
            break;
            case "query": {
                result = context.getString(R.string.device_zone_refresh);
            }
            break;


            case "output-reset": {
                // The second field, if any, goes between the output label and the close text, so
                // "output-reset,2" yields label, "2", close text.
                String[] split2 = rawCmd.split(",");
                result = context.getString(R.string.interceptor_output);
                if (split2.length>1){
                    result += split2[1];
                }
                result += context.getString(R.string.interceptor_output_close);
            }
            break;
            case "output-action": {
                // Built like output-reset but ending with the open text.
                String[] split2 = rawCmd.split(",");
                result = context.getString(R.string.interceptor_output);
                if (split2.length>1){
                    result += split2[1];
                }
                result += context.getString(R.string.interceptor_output_open);
            }
            break;


        }
        return result;
    }
}
