/*
 * Sends each MessageRequest to the configured endpoint on its own background thread with the
 * Apache HTTP client. It then reports the response body and a success flag to the inherited
 * callback on the main thread. setEndpoint must be called before send, because the worker reads
 * endpoint to build the URL. A failed request doubles a retry delay that all workers share and
 * sleeps for the old value before reporting, while a successful one resets the delay to 100 ms.
 */
package com.bosch.rrc.app.common;

import android.os.Handler;
import android.os.Looper;

import com.bosch.rrc.app.schedule.MessageRequest;
import com.bosch.rrc.app.util.Logger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Клиент, осуществляющий передачу сообщений серверу. 
 */
public class HttpRequester extends StanzaReceiver {

	private static final String TAG = "j";

	/**
	 * Each worker thread reads this when it builds the request URL, and hasEndpoint reports
	 * whether it has been set.
	 */
	private ServerAddress endpoint;
	/**
	 * Holds only the thread started most recently; each send replaces it without waiting for the
	 * previous thread.
	 */
	private RequestThread worker;
	
	/**
	 * Back-off in milliseconds, shared by all workers and guarded by the outer instance's lock, so
	 * failures in a row sleep for 100, 200, 400 ms and so on until a success resets it.
	 */
	private int retryDelayMs = 100;
	

	/**
	 * Возвращает признак наличия точки назначения для отсылки сообщений серверу
	 * 
	 * @return true, если точка назначения определена
	 */
	public boolean hasEndpoint() {
		return endpoint != null;
	}

	
/**
 * Поток для запросов
 */
	private class RequestThread extends Thread {
		
		private MessageRequest request;
		/**
		 * Starts true and only an IOException clears it, so a PUT answered with a status other
		 * than 200 or 204 still counts as succeeded, with an empty body.
		 */
		private boolean succeeded = true;
		private String responseBody = "";

		/**
		 * Bound to the main looper so that the callback runs on the UI thread rather than on this
		 * worker.
		 */
		private Handler handler = new Handler(Looper.getMainLooper());

		/**
		 * Конструктор
		 * 
		 * @param request Сообщение для отсылки
		 */
		public RequestThread(MessageRequest request) {
			this.request = request;
		}

		
		/**
		 * Функция потока: отсылка сообщения
		 */
		@Override
        public void run() {
                try {
                    BasicHttpParams params = new BasicHttpParams();

                        // Задаём таймаут ожидания данных сокета
                    HttpConnectionParams.setSoTimeout(params, 3000);

                        // Задаём таймаут на установление соединения
                    HttpConnectionParams.setConnectionTimeout(params, 3000);

                    DefaultHttpClient httpClient = new DefaultHttpClient(params);
                    try {

                    // Type 2 is sent as a PUT, and its body is replaced by a fixed marker string
                    // on status 200 or 204. Every other type is sent as a GET, and its body is
                    // returned as text.
                    if(request.getType() == 2) {
						Logger.info(TAG, "Sending put message: " + request.toString());
                		  responseBody = httpClient.execute(request.createPut(endpoint.getUrl()),
                                                          new ResponseHandler<String>() {
                              @Override
                              public String handleResponse(HttpResponse response) {
                                  Logger.debug(TAG, "Status line: " + response.getStatusLine().getStatusCode());
                                  int statusCode = response.getStatusLine().getStatusCode();
                                  if (statusCode != 200 && statusCode != 204) {
                                      return "";
                                  }
                                  return "connection: close";
                              }
                          });
                    } else {
                          Logger.debug(TAG, "Sending get message: " + request.getPath());

                		  // BasicResponseHandler throws an HttpResponseException, a subclass of
                		  // IOException, for statuses of 300 and above, so such replies land in
                		  // the catch below and mark the request failed.
                		  responseBody = httpClient.execute(request.createGet(endpoint.getUrl()),
                                                            new BasicResponseHandler());
                    }
                    } finally {
                        // Runs even when execute throws, releasing the connection manager of this
                        // per-request client.
                        httpClient.getConnectionManager().shutdown();
                    }
                } catch (IOException e) {
                    succeeded = false;
                    Logger.debug(TAG, "An IOException was thrown: " + e.getMessage());
                }

                if (!succeeded) {
                    int delay;
                    synchronized (HttpRequester.this) {
                        // The delay is read and doubled under one lock so that concurrent failing
                        // workers each take a different delay; for example, two failures in a row
                        // sleep for 100 ms and then 200 ms.
                        delay = retryDelayMs;
                        retryDelayMs *= 2;
                    }
                    try {
                        Logger.debug(TAG, "Invalid http execute: delayed " + delay
                                + " miliseconds");
                        // The sleep happens before the callback is posted, so a failure is
                        // reported only after the back-off; the request itself is not resent here.
                        sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    synchronized (HttpRequester.this) {
                      retryDelayMs = 100;
                    }
                }

			// Posted after any sleep; the status is true only when no IOException occurred and the
			// body is non-null.
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onStatus(responseBody, succeeded && responseBody != null);
				}
			});
		}
	}


	/**
     * Установка адреса точки назначения
     * 
     * @param address Адрес для отсылки сообщений
     */
	public void setEndpoint(ServerAddress address) {
		endpoint = address;
	}
	

	/**
	 * Создаёт очередное сообщение на отсылку в виде отдельного потока
	 * 
	 * @param request Сообщение для отсылки
	 */
	public void send(MessageRequest request) {
		// Each call starts an independent thread, so several requests can be in flight at once and
		// report in any order.
		worker = new RequestThread(request);
		worker.start();
	}
}
