/*
 * Callback pair: onSuccess receives a parsed JSON response, onFailure receives the cause.
 */
package api;

/**
 * Implemented by the library's caller to learn how a request ended
 */
public interface ResultListener {

    void onSuccess(ParsedResponse response);

    void onFailure(ApiFailure failure);
}
