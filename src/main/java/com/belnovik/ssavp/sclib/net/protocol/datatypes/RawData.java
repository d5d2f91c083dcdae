package com.belnovik.ssavp.sclib.net.protocol.datatypes;

/**
 * Special DataType for encapsulating any kind of data.
 */
public class RawData implements DataType {

    /**
     * Holds the caller's array itself, so later changes to it show here.
     */
    private final byte[] mData;

    public RawData(byte[] data){
        mData = data;
    }

    public byte[] getData(){
        return this.mData;
    }

    @Override
    public Type getType() {
        return Type.RAW_DATA;
    }
}
