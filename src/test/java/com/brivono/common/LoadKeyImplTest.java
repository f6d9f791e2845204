package com.brivono.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.symetor.szeasybankone.ServerTest;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;

public class LoadKeyImplTest extends ServerTest {

    @Test
    public void mainImportsKeyIntoBksStoreUnderAliasZero() throws Exception {
        LoadKeyImpl.main(new String[0]);

        KeyStore store = KeyStore.getInstance("bks");
        try (InputStream in = new FileInputStream(Environment.getExternalStorageDirectory() + "/cfg")) {
            store.load(in, "qwerty".toCharArray());
        }
        assertEquals(Collections.singletonList("0"), Collections.list(store.aliases()));
        assertArrayEquals(Utils.toByteArray("97fd8f7945e93132df5186f8d6164040"),
                store.getKey("0", "asdfgh".toCharArray()).getEncoded());
    }
}
