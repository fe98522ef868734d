package com.ixtazo.twpublishing.constants;

public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;

    // Converts from an ordinal value to the PurchaseState
    public static PurchaseState valueOf(int index){
        PurchaseState[] values = PurchaseState.values();
        // Any out-of-range index, negatives included, maps to CANCELED.
        if(index>=0 && index < values.length){
            return values[index];
        }else{
            return PurchaseState.CANCELED;
        }
    }
}
