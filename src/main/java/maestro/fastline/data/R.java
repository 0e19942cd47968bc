package maestro.fastline.data;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class R {
    private R() {
    }
}
