package com.belnovik.ssavp.sclib.ui.camera;

/**
 * Abstracts methods for enabling/disabling Flash (Torch).
 */

public abstract class FlashDelegate {
    private FlashMode flashStatus = FlashMode.FLASH_OFF;

    /**
     * Enum for managing behavior for different flash modes.
     */
    public enum FlashMode {
        FLASH_OFF,
        FLASH_ON
    }

    /**
     * Toggles Flash on / off
     */
    public void toggleFlashStatus(){
        // The mode flips before the hook is called, so the implementation sees the new status.
        flashStatus = (flashStatus == FlashMode.FLASH_OFF) ? FlashMode.FLASH_ON : FlashMode.FLASH_OFF;
        if(flashStatus == FlashMode.FLASH_ON)
            activateCameraFlash();
        else
            deactivateCameraFlash();

    }

    /**
     * Returns current flash mode.
     * Possible values are either FlashMode.FLASH_OFF or FlashMode.FLASH_ON.
     *
     * @return current flash status which can be either FlashMode.FLASH_OFF or FlashMode.FLASH_ON
     */
    public FlashMode getFlashStatus(){
        return flashStatus;
    }

    /**
     * Sets the mode of Flash to single value - FlashMode.FLASH_OFF
     */
    public void setFlashStatusOff() {
        // Changes only the recorded mode. deactivateCameraFlash is not called, and the next toggle
        // turns the flash on.
        flashStatus = FlashMode.FLASH_OFF;
    }

    /**
     * Method to provide implementation of activating Flash
     */
    public abstract void activateCameraFlash();

    /**
     * Method to provide implementation of deactivating Flash
     */
    public abstract void deactivateCameraFlash();

}
