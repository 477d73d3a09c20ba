/*
 * Pre-renders the bundled effect scripts for the selected device on a background thread and writes
 * them into that device's compiled-effects folder. It lists the effect assets and, for each .json
 * entry, loads the precompiled asset that matches the stored LED count, falling back to the
 * 100-LED variant. It then decides whether to compile and runs the script through ScriptManager to
 * store the frames. A progress dialog on the fragment is updated during the loop. It is hidden on
 * the UI thread afterwards, when the optional listener is also called.
 */
package com.dorvonix.core;

import android.text.TextUtils;

import com.taltedor.R;
import com.dorvonix.gui.fragment.BaseFragment;
import com.dorvonix.scripting.XLedAnimation;
import com.dorvonix.util.FileUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class CompilerHelper {

    public void compileAllScripts(final BaseFragment baseFragment) {
        // Defaults: layout-independent effects are skipped, existing outputs are rebuilt, and
        // there is no listener.
        compileAllScripts(baseFragment, false, true, null);
    }

    public void compileAllScripts(final BaseFragment baseFragment, final boolean compileAll, final boolean forceRecompile, final OnCompleteListener onCompleteListener) {
        // With a null fragment nothing runs and no listener is called.
        if (baseFragment != null) {
            baseFragment.showProgressDialog(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If no device is stored, the null lookup throws here; the catch below
                        // then skips all compilation, but the dialog is still hidden.
                        String destFolder = FileUtils.getFolderCompiledEffects(baseFragment.getContext(), DeviceManager.getInstance().getDorvonixDevice(baseFragment.getContext()).getDeviceBssid());
                        String[] effects = baseFragment.getContext().getAssets().list(DeviceManager.getInstance().getFolderNameEffects());
                        for (int i = 0; i < effects.length; i++) {
                            String effect = effects[i];
                            if (effect.endsWith(".json")) {
                                String content = new FileUtils().readFileFromAssets(baseFragment.getContext(), DeviceManager.getInstance().getPrecompiledEffect(baseFragment.getContext(), effect));
                                if (TextUtils.isEmpty(content)) {
                                    // The 100-LED variant is the fallback when no asset exists for
                                    // the stored LED count.
                                    content = new FileUtils().readFileFromAssets(baseFragment.getContext(), DeviceManager.getInstance().getPrecompiledEffect(baseFragment.getContext(), effect, 100));
                                }
                                // An effect with neither asset is skipped, and the others are
                                // still compiled.
                                if (TextUtils.isEmpty(content)) {
                                    continue;
                                }
                                JSONObject jsonEffect = new JSONObject(content);
                                boolean isLayoutIndependent = jsonEffect.optBoolean("isLayoutIndependent", false);
                                // Layout-independent effects are compiled only when compileAll is
                                // set.
                                if (!isLayoutIndependent || compileAll) {
                                    File currentEffect = new File(destFolder, effect);
                                    // An existing output is kept unless forceRecompile is set.
                                    if (forceRecompile || (!currentEffect.exists())) {

                                        // The percentage uses i, not i + 1, so with 20 effects the
                                        // fifth shows "5/20" and 20% (4 / 20 * 100), and the first
                                        // shows 0%.
                                        baseFragment.updateProgress(String.format(Locale.getDefault(), "%s %d/%d\n\n%s\n\n%d%%", baseFragment.getString(R.string.recompiling), i + 1, effects.length, jsonEffect.optString("title"), (int) (i / (float) effects.length * 100)));
                                        String source = jsonEffect.optString("source");
                                        ScriptManager scriptManager = new ScriptManager();

                                        XLedAnimation xLedAnimation = scriptManager.loadAnimationScript(baseFragment.getContext(), source, null, null, null, null, true);
                                        // If the script fails to load, nothing is written for this
                                        // effect.
                                        if (xLedAnimation != null) {
                                            scriptManager.storeJsonPreRendered(xLedAnimation.getListFrame(), currentEffect.getAbsolutePath(), jsonEffect);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        //Nothing to do
                    }

                    // The dialog is hidden only while the fragment is still attached; otherwise
                    // the listener is not called either.
                    if (baseFragment.getActivity() != null) {
                        baseFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                baseFragment.hideProgressDialog();
                                if (onCompleteListener != null) {
                                    onCompleteListener.onComplete();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
