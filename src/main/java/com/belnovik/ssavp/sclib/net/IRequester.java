package com.belnovik.ssavp.sclib.net;

/**
 * Sends one request over HTTP; cancel() may be called from another thread.
 */
public interface IRequester {

    IResponse execute(IRequest request);

    void cancel();
}
