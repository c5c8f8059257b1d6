package games.my.mrgs;

/** The store that the build is made for. */
public enum MRGSPlatform {
    ANDROID,
    AMAZON,
    SAMSUNG,
    HUAWEI
}
