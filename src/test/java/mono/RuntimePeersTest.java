/*
 * Checks how the app's Java peer classes call into the runtime, by reading what
 * mono.android.Runtime and TypeManager have recorded. The tests cover each peer's type
 * registration, the activation of each new instance, the Application peer passing itself to
 * MonoPackageManager, and the reference list that monodroidAddReference fills. Both records are
 * static and grow across tests.
 */
package mono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melravo.caesarscasino.CaesarsSlotsApplication;

import java.lang.reflect.Field;
import java.util.List;

import mono.android.IGCUserPeer;
import mono.android.Runtime;
import mono.android.TypeManager;
import mono.com.melravo.pras.sdk.network.segmentation.Segmentation_EvaluateRequestListenerImplementor;
import mono.com.melravo.pras.sdk.network.segmentation.Segmentation_InitRequestListenerImplementor;
import mono.com.melravo.pras.sdk.network.segmentation.Segmentation_SegmentationListenerImplementor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimePeersTest {

    private static void assertRegisteredAndActivated(IGCUserPeer peer, String managedType, String firstMethod) {
        // The lookup is keyed by the managed type name, so a peer registered under another name
        // gives null here and then a NullPointerException.
        Runtime.Registration registration = Runtime.registrations.get(managedType);
        assertSame(peer.getClass(), registration.javaClass);
        // Only the first entry of the method list text is checked.
        assertTrue(registration.methods.startsWith(firstMethod));
        // The activation must be the latest record, so it has to come from the constructor that
        // was just called.
        TypeManager.Activation last = TypeManager.activations.get(TypeManager.activations.size() - 1);
        assertSame(peer, last.instance);
        assertEquals(managedType, last.managedType);
    }

    @Test
    public void peersRegisterTheirTypeAndActivateEachInstance() {
        assertRegisteredAndActivated(new valbetro.AndroidAnrWatchDog(),
                "CS.Android.Common.ANRs.AndroidAnrWatchDog, CS.Android.Common", "n_run:()V");
        assertRegisteredAndActivated(new pelbelia.AppsFlyerConversionListener(),
                "Slots.Android.AppsFlyerConversionListener, Slots.Android.Common", "n_onAppOpenAttribution:");
        assertRegisteredAndActivated(new Segmentation_SegmentationListenerImplementor(),
                "Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation+ISegmentationListenerImplementor, Android.PrasSDK.Bindings",
                "n_onFailure:()V");
        assertRegisteredAndActivated(new Segmentation_EvaluateRequestListenerImplementor(),
                "Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation+IEvaluateRequestListenerImplementor, Android.PrasSDK.Bindings",
                "n_onFailure:()V");
        assertRegisteredAndActivated(new Segmentation_InitRequestListenerImplementor(),
                "Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation+IInitRequestListenerImplementor, Android.PrasSDK.Bindings",
                "n_onFailure:()V");
    }

    @Test
    public void applicationPeerHandsItselfToThePackageManager() {
        // activations is static and shared by all tests, so its size is taken before the
        // constructor runs and compared after it.
        int activations = TypeManager.activations.size();
        CaesarsSlotsApplication application = new CaesarsSlotsApplication();
        assertSame(application, MonoPackageManager.context);
        // The Application peer sets the context without adding any activation.
        assertEquals(activations, TypeManager.activations.size());
    }

    @Test
    public void referencesAreKeptUntilCleared() throws Exception {
        IGCUserPeer peer = new valbetro.AndroidAnrWatchDog();
        Object kept = new Object();
        peer.monodroidAddReference(kept);
        peer.monodroidAddReference("second");
        // refList is private, so it is read by reflection.
        Field field = peer.getClass().getDeclaredField("refList");
        field.setAccessible(true);
        List<?> references = (List<?>) field.get(peer);
        assertEquals(2, references.size());
        assertSame(kept, references.get(0));
        // Clearing empties this same list object, so the earlier reference sees it as empty.
        peer.monodroidClearReferences();
        assertTrue(references.isEmpty());
    }
}
