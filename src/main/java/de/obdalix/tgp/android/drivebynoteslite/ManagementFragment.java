/*
 * Shows whether the background service is running: each time the fragment starts, it reads the
 * running flag from BroadcastReceiverManagementService and sets a status text and a microphone
 * icon. Both views are looked up through the host activity, so they must already be attached,
 * which the fragment lifecycle guarantees by onStart.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fragment in the app's main window that shows whether the service is running.
 */
public class ManagementFragment extends Fragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppSettings.log('v',"MF", "onAttach entered: " + context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds the returned view to the container itself.
        AppSettings.log('v',"MF", "I am in onCreateView of MF: " + this);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_management, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppSettings.log('v',"MF", "onStart entered for " + this + ". Note that the sevice is currently running: " + BroadcastReceiverManagementService.isRunning());
        // The state is read only here, so a change in the service while the fragment stays visible
        // is not shown until the next onStart.
        updateServiceState(BroadcastReceiverManagementService.isRunning());
    }

    /**
     * Display the updated service state in the activity's window.
     *
     * @param serviceIsRunning true, if the service is currently running.
     */
    private void updateServiceState(boolean serviceIsRunning) {
        ImageView appStateView = (ImageView) getActivity().findViewById(R.id.id_image_app_state);
        // Both branches set the text and the icon together, so the two views never disagree.
        if (serviceIsRunning) {
            ((TextView) getActivity().findViewById(R.id.id_textview_app_state_indication)).setText(R.string.str_dbn_service_is_running);
            appStateView.setImageResource(R.drawable.mic_on_list_transparent);
        } else {
            ((TextView) getActivity().findViewById(R.id.id_textview_app_state_indication)).setText(R.string.str_dbn_service_is_NOT_running);
            appStateView.setImageResource(R.drawable.mic_off_list_transparent);
        }
    }
}
