/*
 * Spreads a fixed number of hits over each run of ten isHit calls. reset picks that many distinct
 * positions from 0 to 9 at random, and isHit returns true when the call's position in the run is
 * one of them. After ten calls the positions are drawn again.
 */
package com.fensalor.web.http.delegate;

import java.util.Random;
import java.util.UUID;

/***
 * 用于随机命中. 创建时,设置命中概率,在isHit函数中,根据最初结构 随机作出判断.delegate每处理10次请求,则命中设置数量的请求数 .
 */
public class HitRate {

    private static final int DEFAULT_HITRATE = 5;

    private static final int HITS_COUNT = 10;

    private int times = 0;

    private int[] shouldHit;

    public HitRate(int hit) {
        // Rates above 10 become 10, which makes isHit always true without drawing positions; a
        // negative rate becomes 5, and 0 leaves an empty array so isHit never hits.
        if (hit > HITS_COUNT) {
            hit = HITS_COUNT;
        }
        if (hit < 0) {
            hit = DEFAULT_HITRATE;
        }
        shouldHit = new int[hit];
        if (hit < HITS_COUNT) {
            reset();
        }
    }

    public boolean isHit() {
        if (HITS_COUNT == shouldHit.length) {
            return true;
        }
        if (times >= HITS_COUNT) {
            reset();
        }
        times++;
        boolean isHit = false;
        // Example: positions {2, 4, 7} make the third, fifth and eighth calls of each run return
        // true.
        found: for (int i : shouldHit) {
            if (i == times - 1) {
                isHit = true;
                break found;
            }
        }
        return isHit;
    }

    private void reset() {
        for (int i = 0; i < shouldHit.length; i++) {
            shouldHit[i] = -1;
        }
        for (int i = 0; i < shouldHit.length; i++) {
            int random = 0;
            int j = 0;
            // Each draw uses a new Random seeded from UUID bits XOR the current time, and it
            // repeats until the value matches no earlier slot; the slot being filled still holds
            // -1.
            do {
                random =
                        new Random(UUID.randomUUID().getMostSignificantBits()
                                ^ System.currentTimeMillis()).nextInt(HITS_COUNT);
                boolean exists = false;
                found: for (j = i; j >= 0; j--) {
                    if (random == shouldHit[j]) {
                        exists = true;
                        break found;
                    }
                }
                if (!exists) {
                    shouldHit[i] = random;
                    break;
                }
            } while (true);
        }
        times = 0;
    }

    public static void main(String[] args) {
        HitRate random = new HitRate(8);
        while (true) {
            if (random.isHit()) {
                System.out.println("hit it ");
            } else {
                System.out.println("nothing :(");
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
        }
    }
}
