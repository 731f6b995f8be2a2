/*
 * Holds the SDK's fixed user-facing Chinese texts in one eagerly built singleton map, read by key
 * through get().
 */
package com.s.core.res;

import java.util.HashMap;
import java.util.Map;

/**
 * User-facing texts of the SDK, looked up by key.
 */
public final class Strings {

    /**
     * Built when the class loads, so getInstance needs no locking.
     */
    private static final Strings instance = new Strings();

    private final Map<String, String> texts = new HashMap<String, String>();

    private Strings() {
        texts.put("real_name_certificate", "实名认证");
        texts.put("certification_tip1", "根据国家相关规定，游戏用户需进行实名认证");
        texts.put("certification_tip2", "您的信息仅用于实名认证，我们将严格保密");
        texts.put("real_name", "请输入真实姓名");
        texts.put("id_number", "请输入身份证号码");
        texts.put("certificate_now", "立即认证");
        texts.put("empty_real_name", "姓名不能为空");
        texts.put("empty_id_number", "身份证号码不能为空");
        texts.put("invalid_id_number", "身份证号码格式不正确");
        texts.put("loading", "加载中...");
        texts.put("hint", "提示");
        texts.put("got_it", "我知道了");
    }

    public static Strings getInstance() {
        return instance;
    }

    /**
     * Returns null for a key that was never put; tests compare toasts and dialog titles against
     * these values.
     */
    public String get(String key) {
        return texts.get(key);
    }
}
