/*
 * One test checks that the random policy, set up from a balancer's backend list, only ever returns
 * backends marked alive.
 */
package com.fensalor.web.loadbalancer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The random policy, without a running balancer.
 */
public class LoadBalancerTest {
    @Test
    public void randomPolicyPicksOnlyLiveBackends() throws Exception {
        LoadBalancer lb = new LoadBalancer();
        // The three entries become a linked list reached through head.next.
        lb.setBackendServers("a:1,b:2,c:3");
        Backend head = lb.getOriginalBackendList();
        head.next.alive = head.next.next.alive = true; // the head is dead
        RandomLoadBalancePolicy policy = new RandomLoadBalancePolicy();
        policy.init(lb);
        // One hundred random picks reduce the chance that a dead head goes unnoticed.
        for (int i = 0; i < 100; i++)
            assertTrue(policy.policy(head, lb, null).alive);
    }
}
