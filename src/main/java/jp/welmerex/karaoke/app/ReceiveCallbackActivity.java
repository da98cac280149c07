/*
 * Receives the redirect callback from a social account sign-in and passes the intent to
 * SpSocialAccountStore. Both the first launch and a relaunch through onNewIntent go through
 * _onNewIntent. It finishes at once, so the activity never stays open.
 */
package jp.welmerex.karaoke.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.welmerex.karaoke.R;
import jp.welmerex.sdk.socialphoto.SpSocialAccountStore;

public class ReceiveCallbackActivity extends Activity{
    public ReceiveCallbackActivity() {
        System.out.println("ReceiveCallbackActivity()");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_receivecallback);

        // intentからの応答メッセージの受け取り
        Intent intent = getIntent();
        _onNewIntent(intent);
    }
    
    // ※ android:launchMode="singleTask" or "singleInstance"の場合、
    // 　 こちらが呼ばれる可能性があるためあわせてマネージャに渡すようにする
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same handling as onCreate, so a callback that reaches an existing instance is not lost.
        _onNewIntent(intent);
    }

    
    protected void _onNewIntent(Intent intent) {
        System.out.println("_onNewIntent()");
        // intentからの応答メッセージの受け取り
        SpSocialAccountStore.getInstance().handleCallbackIntent(intent);
        // 常にfinish()を呼ぶようにする。でないとActivityがたまってしまうため
        finish();
    }
}
