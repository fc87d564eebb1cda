/*
 * Runs an Android service that opens a TLS connection to a message broker, subscribes to one queue
 * and passes each received payload to the app as a local broadcast with action "BROKER". Each
 * start intent either cancels, or closes any current client and builds a new one. onStartCommand
 * sets the shared fields checkoutId, card, transf and token. initBroker uses them to build the
 * client and the queue name, and connect waits for the connection and then subscribes. Payloads go
 * through onMessage to onStatus, and connection failures go to onStatusError.
 */
package pt.sapo.android.pay.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import pt.com.tordevik.client.nio.SslBrokerClient;
import pt.com.tordevik.client.nio.events.BrokerListener;
import pt.com.tordevik.client.nio.events.NotificationListenerAdapter;
import pt.com.tordevik.client.nio.server.HostInfo;
import pt.com.tordevik.types.NetAction;
import pt.com.tordevik.types.NetMessage;
import pt.com.tordevik.types.NetNotification;
import pt.com.tordevik.types.NetProtocolType;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.paysdk.security.SecurityUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.android.paysdk.utils.db.PayDbUtils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.common.Log;

public class BrokerService extends Service implements BrokerListener {

	private static final String TAG = BrokerService.class.getSimpleName();
	/**
	 * Upper limit for the wait on connectAsync; past it, future.get throws, which connect records
	 * as -4 and broadcasts as an error.
	 */
	private static final int BROKER_TIMEOUT_IN_MILLIS = 5000;
	/**
	 * Only used in TPA mode, where it is the second argument to hmacSha1.
	 */
	private String checkoutId = "";
	/**
	 * Checked before transf in initBroker; the transf start path resets it to false so the
	 * transfer queue is chosen.
	 */
	private boolean card = false;
	private boolean transf = false;
	private String token;
	/**
	 * A null client makes initBroker build a new one, so each non-cancel start closes and clears
	 * it first to apply the new settings.
	 */
	private SslBrokerClient bk;
	private Binder binder;

	/**
	 * Suffixes appended to the configured app name, followed by the token, to form the card or
	 * transfer queue name.
	 */
	public static final String APP_NAME_SUFIX_LOYALTY = "loyalty/";
	public static final String APP_NAME_SUFIX_TRANSF = "transf/";

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");

		this.binder = new Binder() {
			public BrokerService getService() {
				// Return this instance so clients can call public methods
				return BrokerService.this;
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		// A null intent does nothing and just returns the start mode.
		if (intent != null) {

			// verifica se tem de cancelar o serviço de broker
			final boolean cancel = intent.getBooleanExtra("CANCEL", false);

			// verifica se deve fazer subscribe "transf/"
			transf = intent.getBooleanExtra("TRANSF", false);

			// se pediu para cancelar
			if (cancel) {
				cancel();
			} else if (transf) { // subscribe para a transferência
				if (this.bk != null) {
					this.bk.close();
					this.bk = null;
				}

				card = false;
				token = intent.getStringExtra("TOKEN");

				// Keeps the previous checkoutId, which the transfer queue name does not use.
				initBroker(getString(R.string.broker_host), getString(R.string.broker_app_name), getResources().getInteger(R.integer.broker_port));
			} else { // vulgar broker de pagamentos
				if (this.bk != null) {
					this.bk.close();
					this.bk = null;
				}

				// Guarda o id para fazer subscribe
				checkoutId = intent.getStringExtra("id");

				// se os cartões estão activos
				card = intent.getBooleanExtra("CARDS", false);
				token = intent.getStringExtra("TOKEN");

				initBroker(getString(R.string.broker_host), getString(R.string.broker_app_name), getResources().getInteger(R.integer.broker_port));
			}
		}
		// If the process is killed, the system does not recreate the service until a new start
		// command arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Builds the queue name as the app name plus a mode suffix; with card true, token "abc" and
	 * app name "Q", the name is "Qloyalty/abc", which connect lowercases to "qloyalty/abc".
	 */
	private void initBroker(String host, String queue, final int port) {
		try {
			Log.v(TAG, "initBroker: host: " + host + ":" + port + "  queue: " + queue);
			if (bk == null) {
				bk = new SslBrokerClient(NetProtocolType.PROTOCOL_BUFFER);
				HostInfo hostInfo = new HostInfo(host, port);
				hostInfo.setReaderIdleTime(4000);
				hostInfo.setWriterIdleTime(2000);

				bk.addServer(hostInfo);
				// The client trusts only the certificates in the bundled keystore loaded by
				// getSslContext.
				bk.setContext(getSslContext());
			}

			StringBuilder sb = new StringBuilder(queue);

			if (card) {
				Log.v(TAG, "initBroker: cm queue: " + token);
				sb.append(APP_NAME_SUFIX_LOYALTY).append(token);
			} else if (transf) {
				Log.v(TAG, "initBroker: transf queue: " + token);
				sb.append(APP_NAME_SUFIX_TRANSF).append(token);
			} else if (SaveVariablesUtils.getModeValue(this) == Modes.USER_MERCHANT_TPA_MODE) {
				String tpaToken = SharedPreferencesManager.getTpaSessionToken(this);
				Log.v(TAG, "initBroker: tpa session token obtained");
				Log.v(TAG, "initBroker: tpa session token: checkout id: " + this.checkoutId);
				sb.append(SecurityUtils.hmacSha1(tpaToken, this.checkoutId));

			} else {
				String myToken = PayApp.INSTANCE.getSessionToken();
				Log.v(TAG, "initBroker: session token obtained");
				sb.append(SecurityUtils.sha1(myToken));
			}

			Log.v(TAG, "initBroker: subscribe: " + sb.toString().toLowerCase());
			connect(sb.toString(), host + ":" + port);

		} catch (SocketTimeoutException e) {
			Log.e(TAG, "initBroker SocketTimeoutException: ", e);
		} catch (Throwable e) {
			Log.e(TAG, "initBroker: ", e);
		}
	}

	private SSLContext getSslContext() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, KeyManagementException {
		Log.v(TAG, "getSslContext");
		SSLContext sslContext;
		InputStream in = getResources().openRawResource(R.raw.mykeystore_sapo_root);
		KeyStore trusted = KeyStore.getInstance("BKS");

		// The finally closes the resource stream even when loading the keystore throws.
		try {
			trusted.load(in, "mysecret".toCharArray());
		} finally {
			in.close();
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);

		sslContext = SSLContext.getInstance("TLS");
		// No key managers are passed, so no client certificate is sent; null uses the default
		// random source.
		sslContext.init(null, tmf.getTrustManagers(), null);
		return sslContext;
	}


	/**
	 * Stops the service after closing any current client.
	 */
	private void cancel() {
		Log.d(TAG, "cancel");

		if (bk != null) {
			bk.close();
		}

		stopSelf();
	}

	/**
	 * Left empty; queue messages arrive through the listener that connect passes to subscribe.
	 */
	@Override
	public void deliverMessage(NetMessage message, HostInfo info) throws Throwable {
	}

	private NotificationListenerAdapter onMessage() {
		return new NotificationListenerAdapter() {
			@Override
			public boolean onMessage(NetNotification notification, HostInfo hi) {
				Log.d(TAG, "onMessage");

				// Looper.prepare throws if the thread already has a Looper, so the failure is
				// caught and handling goes on.
				try {
					Looper.prepare();
				} catch (Exception e) {
					Log.e(TAG, "onMessage: looper already prepared", e);
				}

				String message = "";
				message += String.format("onMessage: Destination: '%s'%n", notification.getDestination());
				message += String.format("onMessage: Subscription: '%s'%n", notification.getSubscription());

				// The payload bytes are decoded with the platform default charset.
				final String payload = new String(notification.getMessage().getPayload());
				message += String.format("onMessage: Payload: '%s'%n", payload);
				Log.v(TAG, "onMessage: payload: " + message);

				try {
					onStatus(payload);
				} catch (Exception e) {
					Log.e(TAG, "onMessage: Payload does not comply", e);
				}
				// Returns true even when onStatus throws.
				return true;
			}
		};
	}

	@Background
	private void connect(String subscription, final String url) {
		Log.d(TAG, "connect");

		// Each attempt is recorded with its start time and either the connect time in ms, -3 when
		// the future yields no host, or -4 on any exception; a connect taking 120 ms stores 120.
		long beforeConnect = System.currentTimeMillis();
		try {
			Future<HostInfo> future = bk.connectAsync();
			final HostInfo hostInfo = future.get(BROKER_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS);
			if (hostInfo == null) {
				PayDbUtils.add(getApplicationContext(), beforeConnect, -3, url);
				Log.v(TAG, "connect: connected to host: is null");
			} else {
				final long connectTime = (System.currentTimeMillis() - beforeConnect);
				PayDbUtils.add(getApplicationContext(), beforeConnect, (int) connectTime, url);
				Log.v(TAG, "connect: connected to host: " + url + " time to connect in ms: " + connectTime);
			}
			// The subscription is made even when hostInfo is null.
			bk.subscribe(subscription.toLowerCase(), NetAction.DestinationType.QUEUE, onMessage());
		} catch (Exception e) {
			PayDbUtils.add(getApplicationContext(), beforeConnect, -4, url);
			Log.e(TAG, "connect: Exception: ", e);
			onStatusError();
		}
	}

	// used to send a broadcast to receivers
	public void onStatusError() {
		Log.d(TAG, "onStatusError");
		// Receivers tell failures from data by the boolean "ERROR_OBJECT" extra versus the "JSON"
		// extra.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROKER").putExtra("ERROR_OBJECT", true));
	}

	// used to send a broadcast to receivers with the response json
	public void onStatus(final String json) {
		Log.d(TAG, "onStatus");
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BROKER").putExtra("JSON", json));
	}

}
