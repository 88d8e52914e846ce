/*
 * Writes a small hunt catalog into HuntCatalog's directory and runs LoadHuntLayersUtil operations
 * one after another. Each operation is made synchronous by run(), which executes the task and
 * idles the main looper until the listener fires. The first load, with no state selected, returns
 * the push-states suggestion. Saving MT writes selstates.txt and asks for a map restart, and the
 * next load gives MT's region and layers. A layer is then enabled and saved, and both static
 * singletons are cleared so the final checks go through new instances.
 */
package milator.huntlayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import milator.mbglintf.HelloActivity;
import milator.util.Pair;
import milator.view.ActivityWithBuiltInDialogs;

/**
 * Hunt layers from a catalog on disk (as unzipped from huntlayers.zip): loaded, a state selected,
 * its layers loaded, a layer enabled and the choice saved and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntLayersCatalogTest {

    /**
     * After each section marker comes the number of lines in that section; for ltags it is the
     * number of name/key pairs, closed by the end marker. Here the state has 2 lines, the first
     * layer 8, its tags 2 pairs and the second layer 5. The same text is written as both the MT
     * file and the default-enabled file.
     */
    private static final String MT_LAYERS =
        "__#@$__start:state\n2\nMT\nMontana\n"
        + "__#@$__start:user_layer\n2\nPublic Land\nPublic land\n"
        + "__#@$__start:layer\n8\nPUBLICLAND\npubland\n1\nPublic Land\nFederal and state land\n-110.0\n47.0\n7\n"
        + "__#@$__start:ltags\n2\nOwner\nown_name\nAcerage\ngis_acres\n__#@$__end:ltags\n"
        + "__#@$__start:layer\n5\nBLOCKACCESS\nblock\n0\nBlock Management\nAccess areas\n";

    /**
     * Filled by the listener with the loaded object, hasErrors, errMsg and the suggested action,
     * in that order. It stays null until the task reports.
     */
    private Object[] _result;

    @Test
    public void catalogStatesAndLayerChoiceAreLoadedSavedAndReadBack() throws Exception {
        ActivityWithBuiltInDialogs activity = Robolectric.buildActivity(HelloActivity.class).setup().get();
        File dir = new File(HuntCatalog.getInstance().getDirUrl());
        dir.mkdirs();
        write(new File(dir, "states.grp"), "key,value\nMT\nMontana\nID\nIdaho\n");
        write(new File(dir, "MT_hunt_layers.txt"), MT_LAYERS);
        write(new File(dir, "default_enabled_hunt_layers.txt"), MT_LAYERS);

        // no state selected yet: the default-enabled layers come back with the push-states suggestion
        run(activity, LoadHuntLayersUtil.LOAD_LAYERS_OVER_NETWORK_OR_DISK, null);
        assertEquals(LoadHuntLayersUtil.PUSH_STATES_TO_SELECT_AND_ENABLE_DEFAULT_LAYERS, _result[3]);
        assertNotNull(_result[0]);

        // selecting MT saves selstates.txt and MT's default-enabled layer into the prefs
        Vector states = new Vector();
        states.addElement("MT");
        run(activity, LoadHuntLayersUtil.SAVE_SELECTED_STATES_TO_FILE, states);
        assertEquals(LoadHuntLayersUtil.RESTART_MAP_FOR_REGION_UPDATE, _result[3]);
        assertTrue(new File(dir, "selstates.txt").exists());

        // the selected state's layers are loaded
        run(activity, LoadHuntLayersUtil.LOAD_LAYERS_OVER_NETWORK_OR_DISK, null);
        // Only MT is selected, so region 0 is MT.
        HuntRegionCollection hrc = (HuntRegionCollection) _result[0];
        HuntRegion mt = (HuntRegion) hrc.getHuntRegionsV().elementAt(0);
        assertEquals("MT", mt.getRegionid());
        UserLayer ul = (UserLayer) mt.getUserLayersV().elementAt(0);
        // Index 1 is BLOCKACCESS: the layers come back in file order, PUBLICLAND then BLOCKACCESS.
        ActualLayer block = (ActualLayer) ul.getActualLayersV().elementAt(1);
        assertEquals("BLOCKACCESS", block.getLayerid());

        // enable the second layer and save, as the Select Layers Save does
        UserLayerPreferences prefs = UserLayerPreferences.getInstance();
        assertTrue(prefs.updateObjectType(block.getLayerid(), mt.getRegionid(), true));
        prefs.savePreferences();

        // Nulling the two static instances makes the getInstance calls below return new instances,
        // so the checks read the stored choice rather than the objects just modified.
        UserLayerPreferences.s_userlayerprefs = null;
        HuntCatalog.s_hc = null;
        UserLayerPreferences readBack = UserLayerPreferences.getInstance();
        assertTrue(readBack.getObjectTypeEnabled("BLOCKACCESS", "MT"));
        // PUBLICLAND was never enabled by this test; it reads enabled because of the
        // default-enabled layers saved with the state selection.
        assertTrue(readBack.getObjectTypeEnabled("PUBLICLAND", "MT"));
        // ID was never selected, so a layer there reads disabled.
        assertFalse(readBack.getObjectTypeEnabled("BLOCKACCESS", "ID"));
        // The first tag pair of PUBLICLAND comes from its ltags block: display name Owner, key
        // own_name.
        Pair ownerTag = (Pair) readBack.getTagsForObjectType("PUBLICLAND").elementAt(0);
        assertEquals("Owner", ownerTag.first);
        assertEquals("own_name", ownerTag.second);
        assertEquals("MT", HuntCatalog.getInstance().getSelectedStates().elementAt(0));
    }

    private void run(ActivityWithBuiltInDialogs activity, int oper, Vector args) throws Exception {
        // Cleared first so the wait below sees only this operation's result.
        _result = null;
        new LoadHuntLayersUtil(new LoadHuntLayersUtil.LoadHuntLayersUtilListener() {
            public void huntLayersOperationResult(Object loaded, boolean hasErrors, String errMsg,
                                                  int suggested, int requested) {
                // The requested value is dropped; only the four values the test asserts on are
                // kept.
                _result = new Object[] { loaded, hasErrors, errMsg, suggested };
            }
        }, oper, args, activity).execute();
        long end = System.currentTimeMillis() + 10000;
        while (_result == null) {
            if (System.currentTimeMillis() > end)
                fail("no result for operation " + oper);
            // Idles the main looper so work posted back from the task can run, sleeping 10 ms
            // between polls; fail stops the wait after 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with errMsg in the message when the operation reports errors.
        assertEquals("operation " + oper + ": " + _result[2], false, _result[1]);
    }

    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }
}
