/*
 * Stand-in for the carrier's SMS billing SDK the game was built against (not to be had).
 * It sells nothing: every purchase is answered unpaid (GameCanvas.gameMode = -1).
 */
public class Menu {
    public static String errorText = "购买失败";
    public static String noticeText = "";
    public static String infoText = "";
    public static String promptText = "";
    public static String tickerText = "";
    public static int infoType = 1;

    public void open(int kind) {
        GameCanvas.gameMode = -1;
    }

    public void confirm() {
        GameCanvas.gameMode = -1;
    }
}
