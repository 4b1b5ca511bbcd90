package com.ub.gan.ui.engineering.models;

/**
 * One channel of a chip mode: its 1-based number and the power, start and end offsets (-3..15).
 * Equality stays by identity, because the presenter finds the selected channel with indexOf and
 * channels with equal values must stay distinct.
 */
public class ChannelModel {
    private int mChannel;
    private int mPower;
    private int mStart;
    private int mEnd;

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        mChannel = channel;
    }

    public int getPower() {
        return mPower;
    }

    public void setPower(int power) {
        mPower = power;
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        mStart = start;
    }

    public int getEnd() {
        return mEnd;
    }

    public void setEnd(int end) {
        mEnd = end;
    }
}
