package com.s.core.realname;

/**
 * Receives the real_name_status of a certification: "1" adult, "2" minor.
 */
public interface RealNameListener {

    /**
     * Not called when a check or the server rejects the entry; the dialog stays open then.
     */
    void onResult(String status);
}
