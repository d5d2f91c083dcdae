package ec.gob.aduana.verificame.ui.utils;

import android.text.Editable;
import android.text.TextWatcher;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.resources.Stamps.StampDescriptor;
import com.belnovik.ssavp.sclib.ui.camera.processor.hrc.HRCValidatorFactory;
import com.belnovik.ssavp.sclib.ui.camera.processor.hrc.IHRCValidator;

import java.util.HashMap;
import java.util.Set;

/**
 * Text watcher that reports every change of the entered HRC to the listener, exactly once per
 * change, as either valid or wrong.
 */
public class HRCInputValidator implements TextWatcher {

    public interface HRCInputListener {
        void onValidHRCEntered(String input);

        void onWrongHRCEntered(String input);
    }

    private HRCInputListener inputListener;
    /**
     * Filled once when the class loads, with one validator per stamp descriptor registered at that
     * moment. Descriptors registered later are never checked.
     */
    private static HashMap<StampDescriptor, IHRCValidator> hrcValidators = new HashMap<>();
    static {
        for (StampDescriptor descriptor:Settings.getRegisteredStampDescriptors()) {
            hrcValidators.put(descriptor, HRCValidatorFactory.createHrcValidator(descriptor.getHRCChecksumType(),
                    descriptor.getHRCChecksumIndex()));
        }
    }

    /**
     * @param inputListener View actually interested in valid or wrong HRC output.
     */
    public HRCInputValidator(HRCInputListener inputListener) {
        this.inputListener = inputListener;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //If the input does not fit the alphabet. It's wrong anyway.
        if (isValidAlphabet(s)) {
            // The first descriptor whose HRC size equals the input length and whose validator
            // accepts the input wins. HashMap iteration order decides which descriptor is tried
            // first.
            Set<StampDescriptor> descriptors = hrcValidators.keySet();
            for (StampDescriptor descriptor : descriptors) {
                if (s.length() == descriptor.getHRCSize()) {
                    if (isVerified(s, hrcValidators.get(descriptor))) {
                        inputListener.onValidHRCEntered(s.toString());
                        return;
                    }
                }
            }
        }
        inputListener.onWrongHRCEntered(s.toString());
    }

    private boolean isVerified(CharSequence s, IHRCValidator v) {
        return v.verify(s.toString());
    }

    /**
     * The HRC may only contain numbers and uppercase letters.
     *
     * @param string the entered text
     * @return whether the string contains only numbers and uppercase letters
     */
    private boolean isValidAlphabet(CharSequence string) {
        // matches() must cover the whole string. Empty input passes this check and is then
        // rejected unless some descriptor has HRC size zero.
        return string.toString().matches("^[A-Z0-9]*");
    }
}
