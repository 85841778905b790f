/*
 * Stand-in for DataDroid's Request (DataDroid is not served): a request type and its parameters.
 * Two requests are equal when their type and parameters are.
 */
package com.foxykeep.datadroid.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;
import java.util.TreeSet;

public final class Request implements Parcelable {
    private final int requestType;
    private final Bundle params;

    public Request(int requestType) {
        this(requestType, new Bundle());
    }

    private Request(int requestType, Bundle params) {
        this.requestType = requestType;
        this.params = params;
    }

    public int getRequestType() {
        return requestType;
    }

    /**
     * Only int, String and Parcelable values can be put here. The library's Request also takes the
     * other primitive types.
     */
    public Request put(String name, int value) {
        params.putInt(name, value);
        return this;
    }

    public Request put(String name, String value) {
        params.putString(name, value);
        return this;
    }

    public Request put(String name, Parcelable value) {
        params.putParcelable(name, value);
        return this;
    }

    public boolean contains(String name) {
        return params.containsKey(name);
    }

    public int getInt(String name) {
        return params.getInt(name);
    }

    public String getString(String name) {
        return params.getString(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T getParcelable(String name) {
        return (T) params.getParcelable(name);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Request))
            return false;
        Request request = (Request) other;
        if (request.requestType != requestType || !request.params.keySet().equals(params.keySet()))
            return false;
        for (String key : params.keySet()) {
            if (!Objects.equals(params.get(key), request.params.get(key)))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = requestType;
        for (String key : new TreeSet<>(params.keySet()))
            hash = 31 * hash + Objects.hash(key, params.get(key));
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestType);
        dest.writeBundle(params);
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        public Request createFromParcel(Parcel in) {
            return new Request(in.readInt(), in.readBundle(Request.class.getClassLoader()));
        }

        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
