package com.zenmetor.utils;

import java.util.Random;

/**
 * Random picks, e.g. the gateway lottery.
 */
public class Randomizer {

    private static final Random random = new Random();

    /**
     * Returns a whole number from 0 up to, not including, bound: 0 or 1 for a bound of 2.
     */
    public static Integer ReturnRandomNumber(int bound) {
        // bound must be positive. Random.nextInt throws IllegalArgumentException for zero or less.
        return random.nextInt(bound);
    }
}
