/*
 * Decision step after body decoding: the dispatcher calls checkSuccess first, then exactly one of
 * the two parse methods with the same arguments.
 */
package com.lanvotec.net;

/**
 * Decides whether a parsed response is a success and builds the objects handed to listeners.
 */
public interface KTNetModelParser {
    Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj);

    Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj);

    boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj);
}
