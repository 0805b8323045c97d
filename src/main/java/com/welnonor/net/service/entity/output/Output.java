/*
 * Holds a text result paired with an integer status, filled either by the two-argument constructor
 * or by the setters after the empty constructor.
 */
package com.welnonor.net.service.entity.output;

public class Output {

    private String output;
    private int stat;

    public Output() {}

    public Output(String output, int stat) {
        this.output = output;
        this.stat = stat;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public int getStat() {
        return stat;
    }

    public void setStat(int stat) {
        this.stat = stat;
    }

}
