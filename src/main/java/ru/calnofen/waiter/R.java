package ru.calnofen.waiter;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131165277;
    }

    public static final class style {
        private style() {}
        public static int Theme_CalnoFenWaiter = 2131558666;
    }
}
