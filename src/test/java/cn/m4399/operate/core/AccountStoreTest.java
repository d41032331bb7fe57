package cn.m4399.operate.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    private AccountStore store;

    @Before
    public void setUp() {
        store = AccountStore.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void keepsTheFiveNewestNamesNewestFirst() {
        // The list is null, not empty, before any name has been stored.
        assertNull(store.loadAccountList());
        // Six names into a five-slot list leaves b,a,c,d,e and drops f. Re-adding a then moves it
        // to the front instead of storing it twice.
        for (String name : new String[]{"f", "e", "d", "c", "a", "b"}) {
            store.addAccount(name);
        }
        store.addAccount("a");
        assertArrayEquals(new String[]{"a", "b", "c", "d", "e"}, store.loadAccountList());
    }

    @Test
    public void removeTellsWhetherTheNameWasThere() {
        assertFalse(store.removeAccount("nobody"));
        store.addAccount("x");
        store.addAccount("y");
        assertTrue(store.removeAccount("x"));
        // A second removal of the same name finds nothing.
        assertFalse(store.removeAccount("x"));
        assertArrayEquals(new String[]{"y"}, store.loadAccountList());
    }
}
