/*
 * Runs LoadKeyImpl.main with no arguments and then inspects where the key ended up. No cfg file
 * may be left in external storage. The cfg file in the app's private files directory must load as
 * a BKS key store, unlocked with the store password, and hold the expected key.
 */
package com.brivono.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;

public class LoadKeyImplTest extends ServerTest {

    @Test
    public void mainImportsKeyIntoPrivateBksStoreUnderAliasZero() throws Exception {
        LoadKeyImpl.main(new String[0]);

        assertFalse(new File(Environment.getExternalStorageDirectory(), "cfg").exists());
        KeyStore store = KeyStore.getInstance("bks");
        try (InputStream in = new FileInputStream(RuntimeEnvironment.getApplication().getFilesDir() + "/cfg")) {
            store.load(in, "qwerty".toCharArray());
        }
        // Comparing against a one-element list fails on an extra alias as well as on a missing
        // one.
        assertEquals(Collections.singletonList("0"), Collections.list(store.aliases()));
        assertArrayEquals(Utils.toByteArray("97fd8f7945e93132df5186f8d6164040"),
                store.getKey("0", "asdfgh".toCharArray()).getEncoded());
    }
}
