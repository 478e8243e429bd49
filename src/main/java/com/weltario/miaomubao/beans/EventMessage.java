/*
 * Carries a string code and an optional payload of any type. With the one-argument constructor,
 * data stays null; the public fields can be read directly or through the getters.
 */
package com.weltario.miaomubao.beans;

/**
 * EventBus payload: a code naming what happened, plus optional data. Posted with
 * EventBus.getDefault().post and received by the @Subscribe onReceiveEvent methods.
 */
public class EventMessage<T> {

    public String code;
    public T data;

    public EventMessage(String code) {
        this.code = code;
    }

    public EventMessage(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
