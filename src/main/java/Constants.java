/**
 * Supplies shared integer settings and lookup tables as interface fields, which Java makes
 * implicitly public static final. Most integers are results of Scaler.scale on a literal, taken
 * either directly or from a Compute helper that returns (in one case negates) the value of its
 * final scaling call. Fields that call a method are set once, top to bottom, when the interface is
 * first initialized, so the Scaler.scale calls run in the order listed. The int arrays are flat
 * tables read as rows of seven values, plus short lists of indices and text ids. The camera values
 * are literal 8.8 fixed-point constants.
 */
interface Constants
{
    /**
     * Eight entries, each equal to its own index; the field itself is final, but its elements can
     * still be overwritten, and every reader would see the change.
     */
    int[] slotIndices = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Not compile-time constants: the first read of any such field initializes the interface, so
     * whatever Scaler.scale depends on must be ready before then.
     */
    int scaled400 = Scaler.scale(400);
    int scaled480 = Scaler.scale(480);
    /**
     * Gets whatever the helper's last call, Scaler.scale(0), returns; the helper's name records
     * its first and last arguments.
     */
    int derived350To0 = Compute.computeDerived350To0();
    int derived75To80 = Compute.computeDerived75To80();
    int scaled0 = Scaler.scale(0);
    int scaled24 = Scaler.scale(24);
    int scaled500 = Scaler.scale(500);
    int derived30To10 = Compute.computeDerived30To10();
    int scaled7 = Scaler.scale(7);
    int derived6To12 = Compute.computeDerived6To12();
    int scaled5 = Scaler.scale(5);
    /**
     * A second, separate call with argument 0; it does not reuse scaled0, so its value rests on
     * Scaler.scale alone.
     */
    int scaled0Second = Scaler.scale(0);
    int derived3To70 = Compute.computeDerived3To70();
    int scaled42 = Scaler.scale(42);
    int scaled15 = Scaler.scale(15);
    int derived7To7 = Compute.computeDerived7To7();
    int scaled7Second = Scaler.scale(7);
    int derived30To12 = Compute.computeDerived30To12();
    int derived150To10 = Compute.computeDerived150To10();
    int derived20To47 = Compute.computeDerived20To47();
    int scaled17 = Scaler.scale(17);
    int derived8To70 = Compute.computeDerived8To70();
    int derived800To26 = Compute.computeDerived800To26();
    int derived100To213 = Compute.computeDerived100To213();
    /**
     * Negative: the helper returns minus Scaler.scale(6), so a scaled value of 9 would give -9
     * here.
     */
    int derived7ToMinus6 = Compute.computeDerived7ToMinus6();
    int derived16To10 = Compute.computeDerived16To10();
    int scaled40 = Scaler.scale(40);
    int scaled10 = Scaler.scale(10);
    int derived75To40 = Compute.computeDerived75To40();
    int derived24To200 = Compute.computeDerived24To200();
    int scaled150 = Scaler.scale(150);
    int scaled100 = Scaler.scale(100);
    int scaled50 = Scaler.scale(50);
    int scaled75 = Scaler.scale(75);
    int scaled10Second = Scaler.scale(10);
    int scaled250 = Scaler.scale(250);
    int scaled25 = Scaler.scale(25);
    int scaled5Second = Scaler.scale(5);
    int scaled200 = Scaler.scale(200);
    int scaled20 = Scaler.scale(20);
    int scaled60 = Scaler.scale(60);
    int derived80To30 = Compute.computeDerived80To30();
    int scaled700 = Scaler.scale(700);
    int scaled450 = Scaler.scale(450);

    // tables of seven-value rows
    int[] mainMenuRows = Compute.computeMainMenuRows();
    /**
     * Forty-two entries form six rows; the value at position p of row r sits at index 7*r+p, e.g.
     * row 1, position 2 is index 9, which holds 40.
     */
    int[] pauseMenuRowsWithLink = {87, 4, 24, 1, 19, 126, 15, 59, 5, 40, 1, 35, 126, 15, 60, 5, 57, 1, 52, 126, 15, 62, 5, 73,
            1, 68, 126, 15, 26, 5, 106, 1, 100, 126, 17, 36, 68, 124, 64, 119, 62, 15};
    /**
     * Five rows (35 entries). They repeat pauseMenuRowsWithLink from index 7 onward, except in the
     * last row, whose values at positions 1, 3 and 5 differ (82, 78, 49 instead of 68, 64, 62).
     */
    int[] pauseMenuRows = {59, 5, 40, 1, 35, 126, 15, 60, 5, 57, 1, 52, 126, 15, 62, 5, 73, 1, 68, 126, 15, 26, 5, 106,
            1, 100, 126, 17, 36, 82, 124, 78, 119, 49, 15};
    /**
     * Seven consecutive values, 39 through 45, one for each index 0 to 6.
     */
    int[] levelMenuItems = {39, 40, 41, 42, 43, 44, 45};
    /**
     * Six rows in the options menu and three in the settings menu. Both begin with the same two
     * rows (the first 14 values), so a change to that prefix in one table is not reflected in the
     * other.
     */
    int[] optionsMenuRows = Compute.computeOptionsMenuRows();
    /**
     * Twenty-one entries, so three rows of seven, from computeSettingsMenuRows.
     */
    int[] settingsMenuRows = Compute.computeSettingsMenuRows();
    /**
     * Only indices 0 to 2 exist; index 3 or more throws ArrayIndexOutOfBoundsException.
     */
    int[] difficultyTextIds = {48, 49, 50};
    /** Lines that one page of the about text moves by. */
    int ABOUT_SCROLL_STEP = 7;

    // camera, in 8.8 fixed point: how far the view looks ahead of the player and above him, the
    // extra rise while he jumps high, and how far the camera object may move in one step
    int cameraLookAhead = 24 << 8;
    /**
     * The look-ahead above is 24 << 8 = 6144, i.e. 24.0. ABOUT_SCROLL_STEP and these five camera
     * values are compile-time constants that javac copies into the classes reading them, so a
     * change here needs those classes recompiled.
     */
    int cameraLookAbove = 0;
    /**
     * 32 << 8 = 8192, i.e. 32.0, added on top of the normal offsets.
     */
    int cameraJumpRise = 32 << 8;
    int cameraStep = 8 << 8;
    /**
     * 16 << 8 = 4096, twice cameraStep's 2048, so the fast step covers twice the distance per
     * step.
     */
    int cameraFastStep = 16 << 8;

    /**
     * The helpers sit in a class of their own: MicroEmulator rewrites the game's classes with a
     * bytecode library that calls static interface methods as class methods, which fails.
     */
    final class Compute
    {
        // each helper runs the scaling calls in order; only the last result is kept
        static int computeDerived350To0()
        {
            // Dropping the calls before the return keeps the returned value the same only if
            // Scaler.scale has no effect beyond its return value; keep their order when editing.
            Scaler.scale(350);
            return Scaler.scale(0);
        }

        static int computeDerived75To80()
        {
            Scaler.scale(75);
            Scaler.scale(170);
            return Scaler.scale(80);
        }

        static int computeDerived30To10()
        {
            Scaler.scale(30);
            // The one call to scaleSecondary among the Compute helpers; its result, like the other
            // non-final calls here, is not returned.
            Scaler.scaleSecondary(90);
            Scaler.scale(12);
            Scaler.scale(68);
            Scaler.scale(2);
            Scaler.scale(34);
            return Scaler.scale(10);
        }

        static int computeDerived6To12()
        {
            Scaler.scale(6);
            return Scaler.scale(12);
        }

        static int computeDerived3To70()
        {
            Scaler.scale(3);
            Scaler.scale(1);
            Scaler.scale(1);
            Scaler.scale(-1);
            Scaler.scale(-1);
            Scaler.scale(1);
            Scaler.scale(1);
            return Scaler.scale(70);
        }

        static int computeDerived7To7()
        {
            Scaler.scale(7);
            Scaler.scale(1);
            Scaler.scale(106);
            return Scaler.scale(7);
        }

        static int computeDerived30To12()
        {
            Scaler.scale(30);
            return Scaler.scale(12);
        }

        static int computeDerived150To10()
        {
            Scaler.scale(150);
            Scaler.scale(5);
            Scaler.scale(11);
            Scaler.scale(8);
            return Scaler.scale(10);
        }

        static int computeDerived20To47()
        {
            Scaler.scale(20);
            Scaler.scale(5);
            return Scaler.scale(47);
        }

        static int computeDerived8To70()
        {
            Scaler.scale(8);
            Scaler.scale(32);
            Scaler.scale(30);
            Scaler.scale(19);
            return Scaler.scale(70);
        }

        static int computeDerived800To26()
        {
            Scaler.scale(800);
            Scaler.scale(10);
            Scaler.scale(48);
            Scaler.scale(160);
            Scaler.scale(186);
            return Scaler.scale(26);
        }

        static int computeDerived100To213()
        {
            Scaler.scale(100);
            return Scaler.scale(213);
        }

        static int computeDerived7ToMinus6()
        {
            Scaler.scale(7);
            Scaler.scale(20);
            Scaler.scale(15);
            // The minus applies to the scaled result, not to the argument, so this gives -scale(6)
            // and not scale(-6).
            return -Scaler.scale(6);
        }

        static int computeDerived16To10()
        {
            Scaler.scale(16);
            Scaler.scale(25);
            Scaler.scale(110);
            Scaler.scale(720);
            Scaler.scale(720);
            Scaler.scale(1000);
            Scaler.scale(35);
            Scaler.scale(10);
            Scaler.scale(40);
            // The field receives only this last scale(10); the nine earlier calls change nothing
            // in the result unless Scaler.scale keeps state between calls.
            return Scaler.scale(10);
        }

        static int computeDerived75To40()
        {
            Scaler.scale(75);
            Scaler.scale(42);
            Scaler.scale(53);
            Scaler.scale(75);
            Scaler.scale(15);
            Scaler.scale(25);
            Scaler.scale(5);
            Scaler.scale(5);
            Scaler.scale(30);
            Scaler.scale(22);
            return Scaler.scale(40);
        }

        static int computeDerived24To200()
        {
            Scaler.scale(24);
            Scaler.scale(110);
            Scaler.scale(48);
            Scaler.scale(50);
            Scaler.scale(150);
            Scaler.scale(15);
            Scaler.scale(50);
            Scaler.scale(20);
            Scaler.scale(120);
            Scaler.scale(67);
            Scaler.scale(10);
            Scaler.scale(250);
            Scaler.scale(150);
            Scaler.scale(75);
            Scaler.scale(35);
            Scaler.scale(24);
            Scaler.scale(20);
            Scaler.scale(29);
            Scaler.scale(20);
            Scaler.scale(2);
            Scaler.scale(20);
            Scaler.scale(30);
            Scaler.scale(15);
            Scaler.scale(24);
            Scaler.scale(100);
            Scaler.scale(150);
            Scaler.scale(10);
            Scaler.scale(60);
            Scaler.scale(3);
            Scaler.scale(3);
            Scaler.scale(15);
            // Thirty-one calls come before this one; the field derived24To200 gets only the value
            // of scale(200).
            return Scaler.scale(200);
        }

        static int computeDerived80To30()
        {
            Scaler.scale(80);
            return Scaler.scale(30);
        }

        static int[] computeMainMenuRows()
        {
            Scaler.scale(200);
            Scaler.scale(100);
            Scaler.scale(200);
            Scaler.scale(80);
            Scaler.scale(70);
            Scaler.scale(10);
            Scaler.scale(250);
            Scaler.scale(5);
            Scaler.scale(100);
            Scaler.scale(20);
            Scaler.scale(400);
            Scaler.scale(200);
            Scaler.scale(450);
            Scaler.scale(80);
            Scaler.scale(70);
            Scaler.scale(10);
            Scaler.scale(250);
            Scaler.scale(5);
            Scaler.scale(120);
            Scaler.scale(60);
            Scaler.scale(10);
            Scaler.scale(100);
            Scaler.scale(50);
            int[] head = {30, 6, 48, 1, 41, 125, 19};
            // Forty-nine entries, so seven rows; row 0 is 58, 6, 48, 1, 41, 125, 19, and the last
            // row starts at index 42 with 36.
            return new int[]{58, 6, 48, 1, 41, 125, 19, 28, 6, 67, 1, 61, 125, 17, 38, 6, 81, 1, 75, 125, 17, 62, 6, 96, 1,
                    90, 125, 17, 37, 6, 111, 1, 105, 125, 17, 98, 6, 126, 1, 120, 71, 17, 36, 6, 126, 1, 120, 125, 17};
        }

        /**
         * The local headF array is not part of the result. Only the 42-entry array returned below is
         * stored in optionsMenuRows.
         */
        static int[] computeOptionsMenuRows()
        {
            int[] headF = {23, 30, 83, 14, 23, 30, 83, 14, 23, 47, 83, 14, 23, 47, 83, 14};
            // Forty-two entries, six rows; rows 0 and 1 (indices 0 to 13) must stay equal to the
            // first 14 values of the settings table for the two menus to match.
            return new int[]{13, 34, 54, 36, 50, 45, 16, 99, 94, 54, 96, 50, 45, 16, 47, 64, 68, 15, 65, 98, 12, 52, 64, 85,
                    15, 82, 98, 12, 34, 64, 102, 15, 99, 98, 12, 32, 64, 119, 15, 116, 98, 12};
        }

        /**
         * Only the 21-entry returned array reaches settingsMenuRows. The local headG array is
         * discarded.
         */
        static int[] computeSettingsMenuRows()
        {
            int[] headG = {17, 45, 32, 25, 29, 39, 12, 18, 84, 32, 65, 29, 39, 12, 17, 45, 47, 25, 44, 39, 12, 18, 84, 47,
                    65, 44, 39, 12, 47, 64, 62, 25, 59, 78, 12, 52, 64, 77, 25, 74, 78, 12, 34, 64, 92, 25, 89, 78, 12, 32,
                    64, 107, 25, 104, 78, 12};
            // Three rows: the first two copy the options table's first 14 values, and only the
            // last row, starting at index 14 with 32, is unique to this table.
            return new int[]{13, 34, 54, 36, 50, 45, 16, 99, 94, 54, 96, 50, 45, 16, 32, 64, 71, 25, 68, 78, 12};
        }
    }
}
