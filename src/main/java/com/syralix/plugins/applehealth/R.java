package com.syralix.plugins.applehealth;

public final class R {
    private R() {}
}
