package qz.common;

public final class Constants {

    /** Shown in the window title and in Ayuda; kept equal to the version in pom.xml. */
    public static final String GPSTECH_VERSION = "1.0.0";

    /**
     * Holds constants only and is never instantiated.
     */
    private Constants() { }
}
