/*
 * Checks MD5HashProvider and SHA256HashProvider against the known digests of "abc", fed in one
 * piece or two, and shows that complete() lets the same instance be used again. The second test
 * runs two threads through one shared SHA256 instance, using a barrier to interleave their
 * updates. Each thread must get the digest of its own input, so digest state is kept per thread,
 * not per instance.
 */
package com.zoho.log360.casb.crps.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class HashProviderTest {

    private static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    void knownDigestsAndResetAfterComplete() {
        MD5HashProvider md5 = MD5HashProvider.getInstance();
        md5.update("a".getBytes(StandardCharsets.UTF_8));
        md5.update("bc".getBytes(StandardCharsets.UTF_8));
        // Two updates, "a" then "bc", give the same lower-case hex digest as the single string
        // "abc".
        assertEquals(ABC_MD5, md5.complete());
        SHA256HashProvider sha = SHA256HashProvider.getInstance();
        sha.update("abc".getBytes(StandardCharsets.UTF_8));
        assertEquals(ABC_SHA256, sha.complete());
        // complete() starts over: the same input gives the same digest again
        sha.update("abc".getBytes(StandardCharsets.UTF_8));
        assertEquals(ABC_SHA256, sha.complete());
    }

    @Test
    void interleavedThreadsKeepTheirOwnDigest() throws Exception {
        SHA256HashProvider sha = SHA256HashProvider.getInstance();
        CyclicBarrier barrier = new CyclicBarrier(2);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Future<String> first = pool.submit(() -> feed(sha, barrier, "a", "bc"));
            Future<String> second = pool.submit(() -> feed(sha, barrier, "x", "yz"));
            // The first thread fed "a" then "bc" and must get the "abc" digest, even though "x"
            // and "yz" went into the same object between its updates.
            assertEquals(ABC_SHA256, first.get());
            sha.update("xyz".getBytes(StandardCharsets.UTF_8));
            // The main thread works out the digest of "xyz" on the same instance, to compare with
            // the second thread's result.
            assertEquals(sha.complete(), second.get());
        } finally {
            pool.shutdownNow();
        }
    }

    private static String feed(HashProvider provider, CyclicBarrier barrier, String head, String tail) throws Exception {
        // Starts from an empty digest whatever this thread left in the instance before.
        provider.reset();
        provider.update(head.getBytes(StandardCharsets.UTF_8));
        barrier.await(); // both threads have fed their first part before either goes on
        provider.update(tail.getBytes(StandardCharsets.UTF_8));
        // The second wait makes both tails go in before either thread calls complete.
        barrier.await();
        return provider.complete();
    }
}
