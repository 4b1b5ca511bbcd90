/*
 * Reads, clears and uploads the device's error codes, keeping them in one list that the error
 * adapter reads directly. Reads and clears go out as Bluetooth commands through the base
 * presenter. Replies come back through sendMessage, which updates the list and forwards a Message
 * with the same what code to the activity handler. Uploads go through the API service, and
 * mSendErrorsCallback reports the result to the view. In demo mode, loading only tells the view to
 * redraw, and clearing and sending do nothing.
 */
package com.ub.gan.ui.error.presenters;

import android.os.Handler;
import android.os.Message;

import com.ub.gan.ui.base.models.BluetoothCommandModel;
import com.ub.gan.ui.base.models.BluetoothCommandType;
import com.ub.gan.ui.base.models.CommandEnum;
import com.ub.gan.ui.base.presenters.BasePresenter;
import com.ub.gan.ui.error.views.ErrorView;
import com.ub.gan.utils.api.callbacks.BaseCallback;
import com.ub.gan.utils.api.models.request.ErrorRequest;

import java.util.ArrayList;
import java.util.List;

public class ErrorPresenter extends BasePresenter<ErrorView>
{
    private static final String TAG = "ErrorPresenter";

    /**
     * Holds unsigned byte codes (0 to 255) parsed from the last read. The adapter gets this same
     * instance, so changes show once the view refreshes.
     */
    private List<Integer> mListErrors = new ArrayList<>();

    public ErrorPresenter(ErrorView view, Handler handler)
    {
        super(view, handler);
        // Registers this instance as the base presenter's listener; sendMessage below is marked as
        // the Bluetooth callback.
        this.setListener(this);
    }

    // api callbacks
    private BaseCallback<Long> mSendErrorsCallback = new BaseCallback<Long>(TAG)
    {
        @Override
        public void onHideProgressBar()
        {
            ErrorPresenter.this.mView.onShowProgressBar(false);
        }

        @Override
        public void onShowErrorAlert(String error)
        {
            ErrorPresenter.this.mView.onShowErrorAlert(error);
        }

        @Override
        public void onGetResponse(Long response)
        {
            // The Long response body is ignored; any successful response only tells the view the
            // upload succeeded.
            ErrorPresenter.this.mView.onSuccessSendErrors();
        }
    };

    public void loadErrors()
    {
        if(!this.getIsDemo())
        {
            this.mView.onShowProgressBar(true);
            // Requests the error parameter; a reply for RS_ID_ERROR arriving as method 2 refills
            // the list in sendMessage.
            this.getParamsData(CommandEnum.RS_ID_ERROR);
        }
        else
        {
            this.mView.onLoadData();
        }
    }

    public void clearErrors()
    {
        if(!this.getIsDemo())
        {
            this.mView.onShowProgressBar(true);

            // The three commands are queued in order: write a single zero byte to the error
            // parameter, then check-setting, then write-setting. When method 4 later reports a
            // command code other than RS_ID_ERROR, sendMessage empties the local list.
            List<BluetoothCommandModel> listCommands = new ArrayList<>();
            listCommands.add(new BluetoothCommandModel(CommandEnum.RS_ID_ERROR,
                    BluetoothCommandType.WRITE_PARAM, new byte[]{ 0x00 }));
            listCommands.add(new BluetoothCommandModel(CommandEnum.RS_ID_CHECK_SETTING,
                    BluetoothCommandType.DEFAULT, null));
            listCommands.add(new BluetoothCommandModel(CommandEnum.RS_ID_WRITE_SETTING,
                    BluetoothCommandType.DEFAULT, null));
            this.sendCommand(listCommands);
        }
    }

    public void sendErrors()
    {
        if(!this.getIsDemo())
        {
            this.mView.onShowProgressBar(true);
            // Sends the current list as it is, even when it is empty. The callback's hooks forward
            // progress, error text and success to the view.
            ErrorRequest request = new ErrorRequest(this.mListErrors);
            mApiService.getApi().sendErrors(request).enqueue(this.mSendErrorsCallback);
        }
    }

    public List<Integer> getListErrors()
    {
        // Returns the live list, not a copy, so callers see later clears and reads.
        return this.mListErrors;
    }

    // callback from bluetooth
    @Override
    public void sendMessage(int method, int commandId, Object message)
    {
        // Methods 2, 4 and 6 are handled here and forwarded to the activity handler with the same
        // what code and the raw message as obj. Any other method goes to the base presenter's
        // default handling.
        switch(method)
        {
            case 4:
                // The end of the clear empties the list; the end of the read keeps what it read.
                if(commandId != CommandEnum.RS_ID_ERROR.getCode())
                {
                    this.mListErrors.clear();
                }
                Message msg = this.mActivityHandler.obtainMessage(4);
                msg.obj = message;
                this.mActivityHandler.sendMessage(msg);
                break;

            case 2:
                CommandEnum command = CommandEnum.getCommandByCode(commandId);
                if(CommandEnum.RS_ID_ERROR.equals(command))
                {
                    // The first two bytes of the reply are skipped, and zero bytes count as empty
                    // slots. For example, the bytes {x, y, 0x05, 0x00, 0xC8} give the list [5,
                    // 200]; masking with 0xff turns the signed byte -56 back into 200.
                    byte[] bytes = (byte[])message;
                    // A read replaces the list, so reading again on a restart does not repeat it.
                    this.mListErrors.clear();
                    // A reply of two bytes or fewer leaves the list empty.
                    if(bytes.length > 2)
                    {
                        for(int i = 2; i < bytes.length; i++)
                        {
                            int value = bytes[i];
                            if(value != 0x00)
                            {
                                this.mListErrors.add(value & 0xff);
                            }
                        }
                    }
                    // Only RS_ID_ERROR replies are forwarded; a method 2 reply for any other
                    // command is dropped here.
                    Message callback = this.mActivityHandler.obtainMessage(2);
                    callback.obj = message;
                    this.mActivityHandler.sendMessage(callback);
                }
                break;

            case 6:
                Message error = this.mActivityHandler.obtainMessage(6);
                error.obj = message;
                this.mActivityHandler.sendMessage(error);
                break;

            default:
                this.sendDefaultMessage(method, commandId, message);
                break;
        }
    }
}
