package com.fenrorex.travel3.common.mvp;

/** Stand-in for the common module's presenter type; the screens of both apps use none. */
public interface IPresenter {
}
