/*
 * Fixed screen size and layout values shared as statics; shift is computed once when the class
 * loads.
 */
package tools;

/*
 * Вспомогательный класс.
 */
public final class Screen {
    public static int width = 176, height = 208;
    public static int centerX = width / 2, centerY = height / 2; 
        
    public static int spacing = 4;
    
    public static int shift = 0, tileColumns = 0, tileRows = 0;
    
    static {
        // Halves 16 until it reaches 1, leaving shift at 4.
        int temp = 1 << 4;
        while(temp != 1) {
            shift++;
            temp >>= 1;
        }
    }
}
