package app.dialog;

// Thiet lap mac dinh
public final class Settings {
    // Mau ban dau cua nhan vat
    public static int defaultHealth = 10;
}
