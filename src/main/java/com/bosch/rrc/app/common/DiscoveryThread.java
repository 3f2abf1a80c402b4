/*
 * Listens for UDP datagrams on local port 50505 until one carries the wanted serial number, then
 * reports the sender's host and port to a listener and ends. A Wi-Fi multicast lock is held while
 * listening so the device keeps receiving such packets. stopDiscovery can end the loop from any
 * thread.
 */
package com.bosch.rrc.app.common;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class DiscoveryThread extends Thread
{
    /**
     * Volatile so that a stopDiscovery call on another thread is seen by the receive loop.
     */
    private volatile boolean running;
    private DatagramSocket socket = null;
    private String serialNumber;
    private DeviceListener listener;
    private Context context;

    public DiscoveryThread(Context context, String serialNumber, DeviceListener listener) {
        this.context = context;
        this.serialNumber = serialNumber;
        this.listener = listener;
    }

    public void stopDiscovery() {
        running = false;
        interrupt();
    }

    @Override
    public void run()
    {
        running = true;
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock multicastLock = manager.createMulticastLock("NefitEasyMulticastLock");
        multicastLock.acquire();
        try
        {
            socket = new DatagramSocket(50505);
            // The 10 s receive timeout makes the loop recheck running at least that often, even
            // when no packets arrive.
            socket.setSoTimeout(10000);
            while (running)
            {
                byte[] data = new byte[110];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                try
                {
                    socket.receive(packet);
                }
                catch (SocketTimeoutException e) {}
                try
                {
                    // Needs at least 69 bytes because nine code bytes start at offset 60; the
                    // 110-byte buffer truncates longer datagrams.
                    if (packet.getAddress() != null && packet.getLength() >= 60 + 9)
                    {
                        // Reads a big-endian port from bytes 8 and 9, with the masks removing sign
                        // extension; for example, bytes 0x12 and 0xF0 give 0x12F0 = 4848.
                        int port = 0xFF00 & (packet.getData()[8] << 8) | 0xFF & (packet.getData()[9] << 0);
                        String host = packet.getAddress().getHostAddress();
                        byte[] buffer = new byte[9];
                        for (int i = 0; i < buffer.length; i++) {
                            buffer[i] = packet.getData()[i + 60];
                        }
                        // Decoded with the platform default charset.
                        String code = new String(buffer);
                        ServerAddress address = new ServerAddress(code, host, port);
                        if (address.getPath().equals(serialNumber))
                        {
                            listener.onDeviceFound(address);
                            // Only the first matching packet is reported; the loop ends after this
                            // pass.
                            stopDiscovery();
                        }
                    }
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        finally
        {
            if (socket != null) {
                socket.close();
            }
        }
        multicastLock.release();
    }

    public static abstract interface DeviceListener
    {
        public abstract void onDeviceFound(ServerAddress server);
    }
}
