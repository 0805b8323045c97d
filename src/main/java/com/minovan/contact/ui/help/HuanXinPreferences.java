package com.minovan.contact.ui.help;

/**
 * The online chat's settings for this run: the robot's welcome text that ChatActivity fetches.
 */
public class HuanXinPreferences {
    private static final HuanXinPreferences INSTANCE = new HuanXinPreferences();
    /**
     * This is kept in memory for this process only and starts empty.
     */
    private String robotWelcome = "";

    public static HuanXinPreferences getInstance() {
        return INSTANCE;
    }

    public void setRobotWelcome(String welcome) {
        robotWelcome = welcome;
    }
}
