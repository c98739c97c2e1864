package net.solberel.embed;

public final class R {
    private R() {}
}
