package dalnomex.voxnet;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/***
 * Locates the Voxnet master on the local network
 */
public class VoxnetDiscover
{
	// find the broadcast address of the first wlan or eth interface
	// that has a non-loopback address
	//
	private InetAddress getBroadcastAddress()
		throws IOException
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while ( interfaces.hasMoreElements() )
			{
				NetworkInterface ni = interfaces.nextElement();
				// Only interfaces named wlan* or eth* are tried, and the first broadcast address
				// on such an interface is returned.
				if ( ni.getName().startsWith("wlan") || ni.getName().startsWith("eth"))
				{
					Enumeration<InetAddress> addresses = ni.getInetAddresses();
					while ( addresses.hasMoreElements() )
					{
						InetAddress address = addresses.nextElement();
						if (!address.isLoopbackAddress())
						{
							List<InterfaceAddress> interfaceAddresses = ni.getInterfaceAddresses();
							for(InterfaceAddress interfaceAddress: interfaceAddresses)
							{
								if (interfaceAddress.getBroadcast() != null)
									return interfaceAddress.getBroadcast();
							}
						}
					}

				}
			}
		} catch (SocketException e) {
			Log.e("GETBROADCAST", e.toString());
		}

		// null when no matching interface has a broadcast address, or when listing the interfaces
		// fails.
		return null;
	}

	/***
	 * Locates the Voxnet master device and returns the address
	 * @param port  The port to use
	 * @return  The address to the device if found
	 */
	public String doDiscover(int port)
	{
		DatagramSocket socket = null;
		InetAddress broadcast_address = null;
		String result = "";
		
		try
		{
			// The socket binds the same port it broadcasts to, so it also receives its own
			// request, which fails the prefix test and is skipped.
			socket = new DatagramSocket(port);
			socket.setBroadcast(true);
			// After 2000 ms without a packet, receive throws, which ends the loop with an empty
			// result.
			socket.setSoTimeout(2000);
			try
			{
				broadcast_address = getBroadcastAddress();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
			if (broadcast_address == null)
			{
				socket.close();
				return "";
			}
		}
			catch (SocketException e)
		{
			e.printStackTrace();
			if (socket != null)
				socket.close();
			return "";
		}

		Boolean discovering = true;

		// construct a message to broadcast
		String discovery_message = "FOXNET:DISCOVER:REQUEST";

		// prepare the UDP message packet
		DatagramPacket broadcast_packet = new DatagramPacket(discovery_message.getBytes(), discovery_message.getBytes().length,
			broadcast_address, port);

		// broadcast the discover message
		try
		{
			// A failed send is only logged; the loop then waits until the timeout.
			socket.send(broadcast_packet);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// run the receive loop until we get an active reply
		while (discovering)
		{
			// set up receive buffer
			byte[] buf = new byte[256];

			// construct an incoming packet
			DatagramPacket incoming_packet = new DatagramPacket(buf, buf.length);

			// assume we did not get a matching message yet
			String discover_reply = "";

			try
			{
				// receive the incomming packet
				socket.receive(incoming_packet);
				// Only the first 256 bytes of a reply are read.
				discover_reply = new String(incoming_packet.getData(), 0, incoming_packet.getLength());
				// prefix we expect our reply to have
				String discover_prefix = "FOXNET:DISCOVER:ANSWER:";

				// see if this is a correct reply
				if (discover_reply.startsWith(discover_prefix))
				{
					// we got a correct reply, so get the ip string and stop looking
					result = discover_reply.substring(discover_reply.lastIndexOf(':') + 1);
					discovering = false;
				}
			} catch (IOException e)
			{
				// we got an exception, so stop looking
				discovering = false;
			}
		}

		// close the socket
		if (socket != null)
			socket.close();
		
		// Empty when no matching answer arrived.
		return result;
	}

}
