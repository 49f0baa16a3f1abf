package com.calvodor.sdkbase;

/**
 * Outcome of a Request: resultCode 0 is success, the JSON body is kept as text, and httpCode is
 * the HTTP status or -1 when no response came.
 */
public class Result {
    public int type;
    public String requesterId;
    public int arg0;
    public int arg1;
    public Object obj;
    private int resultCode = 0;
    private String jsonResult;
    private int httpCode = -1;

    public Result(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getJsonResult() {
        return jsonResult;
    }

    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }
}
