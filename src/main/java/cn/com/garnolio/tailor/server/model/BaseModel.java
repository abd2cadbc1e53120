package cn.com.garnolio.tailor.server.model;

import androidx.annotation.Keep;

/**
 * JSON reply body of the transfer server: code 0 means success.
 */
@Keep
public class BaseModel {

    private int code;
    private String msg;
    private Object data;

    public static BaseModel createSuccess(Object data) {
        BaseModel model = new BaseModel();
        model.code = 0;
        model.msg = "success";
        model.data = data;
        return model;
    }
}
