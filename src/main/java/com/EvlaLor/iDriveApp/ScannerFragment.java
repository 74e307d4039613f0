package com.EvlaLor.iDriveApp;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Full-screen barcode scanner laid over the host activity's content. The camera runs only while
 * the fragment is resumed; the first decoded text goes unchanged to the host's onScanComplete and
 * the scanner closes.
 */
public class ScannerFragment extends DialogFragment implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScannerView = new ZXingScannerView(getActivity());
        return mScannerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so the first decode has somewhere to go.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause and started again in onResume.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        String text = rawResult.getText();
        // Only these two hosts get the text. With any other host the result is dropped, but the
        // scanner still closes.
        if (getActivity() instanceof RewardsActivity) {
            ((RewardsActivity) getActivity()).onScanComplete(text);
        } else if (getActivity() instanceof EditVehicleActivity) {
            ((EditVehicleActivity) getActivity()).onScanComplete(text);
        }
        // This closes the scanner only if it was added with a back stack entry.
        getFragmentManager().popBackStack();
    }
}
