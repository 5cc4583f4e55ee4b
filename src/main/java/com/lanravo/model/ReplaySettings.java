/*
 * Carries the configuration for streaming and sharing replays: encoder values such as codec, bit
 * rate, frame rate and key-frame interval, the server host, port, protocols and login, and CDN and
 * share URL parts. Gson fills the @Expose fields, and the object travels between components as a
 * Parcel, whose constructor and writeToParcel move all sixteen fields in one order. getCREATOR
 * returns the same creator instance as the CREATOR field.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class ReplaySettings implements Parcelable {
    public static Creator<ReplaySettings> getCREATOR() {
        return CREATOR;
    }

    public static final Creator<ReplaySettings> CREATOR = new Creator<ReplaySettings>() {
        @Override
        public ReplaySettings createFromParcel(Parcel in) {
            return new ReplaySettings(in);
        }

        @Override
        public ReplaySettings[] newArray(int size) {
            return new ReplaySettings[size];
        }
    };

    @Expose
    private String applicationName;
    /**
     * bitRate, frameRate and keyFrameInterval stay 0 when Gson finds no value for them, and they
     * are parcelled as ints.
     */
    @Expose
    private int bitRate;
    @Expose
    private String codec;
    @Expose
    private int frameRate;
    @Expose
    private String host;
    @Expose
    private int keyFrameInterval;
    @Expose
    private String login;
    @Expose
    private String networkProtocol;
    @Expose
    private String password;
    /**
     * Kept as a String, so it goes through the parcel with writeString, not writeInt.
     */
    @Expose
    private String port;
    @Expose
    private String scale;
    @Expose
    private String streamingProtocol;
    @Expose
    private String cdnBaseUrl;
    @Expose
    private String cdnFileExtension;
    @Expose
    private String cdnNoReplayExtension;
    @Expose
    private String shareBaseUrl;

    /**
     * Reads the sixteen fields in the order writeToParcel writes them, with bitRate, frameRate and
     * keyFrameInterval as ints between the strings; any change to one list must be mirrored in the
     * other or later values are read from the wrong slots.
     */
    protected ReplaySettings(Parcel in) {
        applicationName = in.readString();
        bitRate = in.readInt();
        codec = in.readString();
        frameRate = in.readInt();
        host = in.readString();
        keyFrameInterval = in.readInt();
        login = in.readString();
        networkProtocol = in.readString();
        password = in.readString();
        port = in.readString();
        scale = in.readString();
        streamingProtocol = in.readString();
        cdnBaseUrl = in.readString();
        cdnFileExtension = in.readString();
        cdnNoReplayExtension = in.readString();
        shareBaseUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(applicationName);
        dest.writeInt(bitRate);
        dest.writeString(codec);
        dest.writeInt(frameRate);
        dest.writeString(host);
        dest.writeInt(keyFrameInterval);
        dest.writeString(login);
        dest.writeString(networkProtocol);
        dest.writeString(password);
        dest.writeString(port);
        dest.writeString(scale);
        dest.writeString(streamingProtocol);
        dest.writeString(cdnBaseUrl);
        dest.writeString(cdnFileExtension);
        dest.writeString(cdnNoReplayExtension);
        dest.writeString(shareBaseUrl);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getCdnBaseUrl() {
        return cdnBaseUrl;
    }

    public String getCdnFileExtension() {
        return cdnFileExtension;
    }

    public String getCdnNoReplayExtension() {
        return cdnNoReplayExtension;
    }

    public String getCodec() {
        return codec;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public String getHost() {
        return host;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public String getLogin() {
        return login;
    }

    public String getNetworkProtocol() {
        return networkProtocol;
    }

    public String getPassword() {
        return password;
    }

    public String getPort() {
        return port;
    }

    public String getScale() {
        return scale;
    }

    public String getShareBaseUrl() {
        return shareBaseUrl;
    }

    public String getStreamingProtocol() {
        return streamingProtocol;
    }

    /**
     * Joins each field as a label and value followed by a space, e.g. a bitRate of 800 appears as
     * "bit rate: 800 ". The keyFrameInterval value is labelled "key frame rate", the cdn base url
     * label has no colon before its value, and the no-replay extension is printed before the file
     * extension. Null strings print as "null".
     */
    @Override
    public String toString() {
        return "application name: " + applicationName + " " + "bit rate: " + bitRate + " " + "codec: " + codec + " " + "frame rate: " + frameRate + " " + "host: " + host + " " + "key frame rate: " + keyFrameInterval + " " + "login: " + login + " " + "network protocol: " + networkProtocol + " " + "password: " + password + " " + "port: " + port + " " + "scale: " + scale + " " + "streaming protocol: " + streamingProtocol + " " + "cdn base url" + cdnBaseUrl + " " + "cdn no replay extension: " + cdnNoReplayExtension + " " + "cdn file externsion: " + cdnFileExtension + " " + "share base url: " + shareBaseUrl + " ";
    }
}
