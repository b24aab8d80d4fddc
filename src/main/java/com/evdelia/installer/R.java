package com.evdelia.installer;

//导出的资源索引

public final class R {

    private R() {
    }
}
