/*
 * Stand-in for DataDroid's RequestService (DataDroid is not served): maps a request type to the
 * operation that does its work, and a custom error to the bundle its listeners get.
 */
package com.foxykeep.datadroid.service;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

/**
 * This is a plain class, unlike the library's, which is an Android service.
 */
public abstract class RequestService {

    public interface Operation {
        Bundle execute(Context context, Request request)
                throws ConnectionException, DataException, CustomRequestException;
    }

    public abstract Operation getOperationForType(int requestType);

    public Bundle onCustomRequestException(Request request, CustomRequestException exception) {
        return null;
    }
}
