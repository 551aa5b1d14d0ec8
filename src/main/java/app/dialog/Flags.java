package app.dialog;

// Hang so luc build
public final class Flags {
    // Kieu logo nha phat hanh: 0 = khong co logo (khong co anh logo di kem)
    public static int mode = 0;
    // Man choi mo kho bao boi: qua man 20 (cua huong dan) thi savedLevel = 1
    public static int level = 20;
}
