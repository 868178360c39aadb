package com.lanlavo.dccprnmgr;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131755039;

        private string() {}
    }
}
