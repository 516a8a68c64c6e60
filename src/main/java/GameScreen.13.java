import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas
{
	static GameScreen instance;
	static int screenHeight;
	static int centerX;
	static int screenWidth2;
	static int screenHeight2;
	static boolean paused=false; // when set, the soft key bar takes up space at the bottom
	static int cursorStep=1;
	static boolean hidden=false; // suppresses progress repaints while loading

	static String labelText="";

	static Image[] images=new Image[167];
	static int selectedIndex;
	private static boolean centeredText;

	static int gameMode;

	static final int cellCount=("").length();
	static final int lastCellIndex=("").length()-1;
	static final int secondIndex=GameScreen.firstIndex+1;
	static final int cellSpan=GameScreen.spanBase+1;
	static final int endRowIndex=cellSpan+1;
	static final int fourthIndex=endRowIndex+1;
	static final int borderSpan=GameScreen.borderBase+1;
	static final int colStart=borderSpan+1;
	static final int[] cellCounts2=new int[36];
	static final long[] bitsB=new long[GameScreen.bitWordCount];
	static final boolean[] flags=new boolean[13];
	static boolean dirty=false;
	static long scoreTotal=0;
	static final int[][] pathPoints2=new int[12][64];
	static Image backBuffer=null;
	static Graphics currentGraphics;
	private static Player player=null;
	private static int heldKeys=0;
	private static int menuY=0;
	private static int menuPad=0;
	static String[] labelTexts;
	static int[] axisState=new int[2]; // label indices of the left and right soft keys, -1 when empty
	static int lineHeight;
	static int loadPercent;
	static long lastRepaintMillis;
	static long loadStartMillis;

	static final Random random;

	static byte[] patchData;
	static short[] blockOffsets;
	private static int[] crcTable;
	static byte[] decodeBuffer;
	private static void drawSoftKeys(Graphics g, int keyColor, int areaHeight, int keySection)
	{
		int index;
		int index2;
		g.translate(-g.getTranslateX(),-g.getTranslateY());
		g.setClip(0,0,screenWidth2,screenHeight2);
		if ( keySection > -1 && areaHeight == 1)
		{
			g.setColor( keySection);
			g.fillRect(0,screenHeight2-getSoftKeyAreaHeight(),screenWidth2,getSoftKeyAreaHeight());
		}
		if ((index=axisState[0])!=-1)
		{
			String key=labelTexts[index];
			index2=0;
			int left=menuPad;
			int top=screenHeight2-gameAction-menuPad;
			if ( areaHeight == 3 && keySection >= 0)
			{
				int stringWidth=stringWidth(key,0);
				g.setColor( keySection);
				g.fillRect(left,top,stringWidth+2,gameAction);
			}
			g.setColor(keyColor);
			drawAligned(g, key, 0, key.length(), left+index2, top, 0, 1);
		}
		if ((index=axisState[1])!=-1)
		{
			String key=labelTexts[index];
			int right=screenWidth2-1-menuPad;
			int top=screenHeight2-gameAction-menuPad;
			if ( areaHeight == 3 && keySection >= 0)
			{
				int stringWidth2=stringWidth(key,0);
				g.setColor( keySection);
				g.fillRect(right-1-stringWidth2,top,stringWidth2+2,gameAction);
			}
			g.setColor(keyColor);
			drawAligned(g, key, 0, key.length(), right, top, 0, 3);
		}
	}

	private static int getSoftKeyAreaHeight()
	{
		if(softKeysVisible)
			return gameAction+menuPad*2;
		return 0;
	}

	private static void resetMenuPosition()
	{
		heldKeys=0;
		menuY=0;
	}

	static boolean isLabelSet( int index, int n)
	{
		return axisState[index]==n;
	}
	public static void initialize()
	{
		loadImages();
		resetState();
		loadSoundData();
		loadPatchData();
		loadImages(0,true);
		gameplay_key();
		updateLayout();
		initLayout();
	}
  
	private static void updateProgress( int step)
	{
		if ( loadPercent < 0 && step >= 0)
		{
			loadStartMillis=System.currentTimeMillis();
		}
		if ( step>=0 && !hidden)
		{
			loadPercent=step;
			long currentTime=System.currentTimeMillis();
			// paces loading so that the full bar takes at least five seconds
			long delay=(5000*step)/100-(currentTime-loadStartMillis);
			if(delay>0)
			{
				try
				{
					Thread.sleep(delay);
				}
				catch(Exception e){}
			}
			if(currentTime-lastRepaintMillis>100)
			{
				instance.repaint();
				instance.serviceRepaints();
				lastRepaintMillis=currentTime;
			}
		}
		if ( step < 0)
		{
			loadPercent=100;
			instance.repaint();
			instance.serviceRepaints();
			loadPercent=step;
			releaseImages();
		}
	}


	public static boolean saveRecord(String name,byte[] data,int offset,int len)
	{
		RecordStore recordStore=null;
		boolean completion=false;
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch ( Exception e){}
		try
		{
			recordStore=RecordStore.openRecordStore(name,true);			
			recordStore.addRecord(data,offset,len);
			recordStore.closeRecordStore();
			completion=true;
		}
		catch ( Exception e){}
		return completion;
	}
	

	

	public static boolean deleteRecord(String name)
	{
		boolean completion=false;
		try
		{
			RecordStore.deleteRecordStore(name);
			completion=true;
		}
		catch ( Exception e){}
		return completion;
	}

	public static byte[] loadRecord(String name)
	{
		RecordStore recordStore=null;
		byte[] recordData=null;
		try
		{
			recordStore=RecordStore.openRecordStore(name,false);
			recordData=recordStore.getRecord(1);
			recordStore.closeRecordStore();
		}
		catch ( Exception e){}
		return recordData;
	}

	private static boolean recordExists( String name)
	{
		boolean getRecordSize;
		RecordStore recordStore=null;
		try
		{
			recordStore=RecordStore.openRecordStore(name,false);
			recordStore.closeRecordStore();
			getRecordSize=true;
		}
		catch ( Exception e)
		{
			getRecordSize=false;
		}
		return getRecordSize;
	}

	private static int readFully(InputStream is,byte[] b,int off,int len)
	{
		int bytes = 0;
		int lastBytesRead = 0;
		try 
		{
			if ( is != null && b != null && (len + off) <= b.length)
			{
				while ( bytes < len && (lastBytesRead = is.read(b,off + bytes,len - bytes)) > 0)
					bytes += lastBytesRead;		
			}
		}
		catch ( Exception e){}
		if ( bytes > 0)
			return bytes;
		return -1;
	}
	private static int randomBelow( int bound,Random random)
	{
		return (random.nextInt() & Integer.MAX_VALUE)% bound;
	}

	static int nextRandom( int bound)
	{
		return randomBelow(bound,random);
	}
	private static void loadImages( int mask,boolean n)
	{
		DataInputStream dis=new DataInputStream(labelText.getClass().getResourceAsStream(labelText));
		int index=0;
		try
		{
			int index2=0;
			byte[] imageData=new byte[6796];
			int length = 0;
			for(int i=0;i<167;i++)
			{
				index=dis.readInt();
				int wanted=(n || (index & mask)!=0)?1:0; 
				if((index=dis.readUnsignedShort())!=0)
				{
					index2=dis.readInt();
					if(wanted!=0 || (index2 & mask)!=0)
					{
						length=index;
						readFully(dis,imageData,0,index);
					}
					else
						dis.skipBytes(index);
				}
				if(wanted!=0 && images[i]==null)
				{
					loadImage(i,imageData,0,length);
					updateProgress(i*100/167);
				}
			}	
			dis.close();
		}
		catch (Exception e){}
		updateProgress(-1);
	}
	private static int findImageIndex(int index,int index2,int n)
	{
		// step back to the start of the group
		while("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index)!=0)
			index=index-1;
		do
		{
			if(images[index]!=null && ((index2 ^ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index)) & (~n))==0)
				return index;
			index=index+1;
		}while(index<"\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".length() && ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index))!=0);
		return -1;
	}

	private static void loadPatchData()
	{
		InputStream is=labelText.getClass().getResourceAsStream("/p");
		patchData=new byte[1425];
		readFully(is,patchData,0,1425);
		byte length=patchData[0];
		short offset=(short)1;
		blockOffsets=new short[length];
		for(int i=0;i<length;i++)
		{
			byte offsetData=patchData[offset];
			blockOffsets[i]=offset;
			offset +=1+offsetData*6;
		}
	}
	// rewrites PNG chunks: bit 0 mirrors horizontally, bit 1 vertically, bit 2 swaps palette colours using the patch block in the upper bits
	private static byte[] decodeChunks( byte[] data,int offset,int length,int decodeFlags)
	{
		if(decodeFlags==0)
			return data;
		int inputTotal=offset;
		int outputTotal=0;
		if(decodeBuffer==null)
		{
			decodeBuffer=new byte[6796];
			System.arraycopy(data,inputTotal,decodeBuffer,0,8);
		}
		int flipX=((decodeFlags & 1)!=0)?1:0;
		int flipY=((decodeFlags & 2)!=0)?1:0;
		int remapPalette=((decodeFlags & 4)!=0)?1:0;
		int paletteIndex=decodeFlags>>8;
		inputTotal+=8;
		outputTotal+=8;
		int width=0;
		int height=0;
		byte depth=(byte)0;
		int mask=0;
		int rowBytes=0;
		int perByte=0;
		while(inputTotal<offset+length-8)
		{
			if(remapPalette==0 && flipX==0 && flipY==0)
			{
				System.arraycopy(data,inputTotal,decodeBuffer,outputTotal,length-inputTotal);
				break;
			}
			int chunkLength=readIntBE(data,inputTotal,4);
			int chunkId=readIntBE(data,inputTotal+4,4);
			System.arraycopy(data,inputTotal,decodeBuffer,outputTotal,chunkLength+12);
			if(remapPalette!=0 && chunkId==1347179589) // PLTE
			{
				int entries=blockOffsets[paletteIndex];
				int entryCount=patchData[entries++] & 0xff;
				for(int color=0;color<chunkLength/3;color++)
				{
					byte red=decodeBuffer[outputTotal+8+color*3];
					byte green=decodeBuffer[outputTotal+8+color*3+1];
					byte blue=decodeBuffer[outputTotal+8+color*3+2];
					int match=-1;
					for(int entry=0;entry<entryCount;entry++)
					{
						if(red==patchData[entries+entry*6] && green==patchData[entries+entry*6+1] && blue==patchData[entries+entry*6+2])
						{
							match=entry;
							break;
						}
					}
					int matchOffset=entries+6*match;
					if(match!=-1)
						System.arraycopy(patchData,matchOffset+3,decodeBuffer,outputTotal+8+color*3,3);
				}
				int crc=crc32(decodeBuffer,outputTotal+4,chunkLength+4);
				writeIntBE(decodeBuffer,crc,outputTotal+chunkLength+8,4);
				remapPalette=0;
			}
			else if(flipX!=0 || flipY!=0)
			{
				if(chunkId==1229472850) // IHDR
				{
					width=readIntBE(data,inputTotal+8,4);
					height=readIntBE(data,inputTotal+12,4);
					depth=data[inputTotal+16];
					perByte=8/depth;
					mask=(1<<depth)-1;
					rowBytes=width*depth/8+1;
					if((width*depth%8)!=0)
						rowBytes++;
				}
				else if(chunkId==1229209940) // IDAT
				{
					// pixel rows follow the zlib header and a stored (uncompressed) deflate block header
					int pixelStart=outputTotal+15;
					int columns;
					int rows;
					if(flipX!=0)
					{
						columns=width/2+width%2;
						rows=height;
					}
					else
					{
						columns=width;
						rows=height/2+height%2;
					}
					int oddCenter=(flipX!=0 && flipY!=0 && width%2!=0)?1:0;	
					for(int x=0;x<columns;x++)
					{
						if ( oddCenter!=0 && x == columns - 1)
							rows/=2;
						for(int y=0;y<rows && (oddCenter==0 || x!=columns-1 || y<=height/2);y++)
						{
							int srcByte=y*rowBytes+1+x/perByte;
							int srcSlot=x%perByte;
							int dstByte,dstSlot;
							if((flipX & flipY)!=0)
							{
								dstByte=(height-y-1)*rowBytes+1+(width-x-1)/perByte;
								dstSlot=(width-x-1)%perByte;
							}
							else if(flipX!=0)
							{
								dstByte=y*rowBytes+1+(width-x-1)/perByte;
								dstSlot=(width-x-1)%perByte;
							}
							else
							{
								dstByte=(height-y-1)*rowBytes+1+x/perByte;
								dstSlot=x%perByte;
							}
							int srcShift=(perByte-srcSlot-1)*depth;
							int dstShift=(perByte-dstSlot-1)*depth;
							int srcPos=srcByte+pixelStart;
							int dstPos=dstByte+pixelStart;
							int srcPixel=decodeBuffer[srcPos] >> srcShift & mask;
							int dstPixel=decodeBuffer[dstPos] >> dstShift & mask;
							decodeBuffer[srcPos]&=~(mask << srcShift);
							decodeBuffer[dstPos]&=~(mask << dstShift);
							decodeBuffer[srcPos]|=dstPixel << srcShift;
							decodeBuffer[dstPos]|=srcPixel << dstShift;
						}
					}
					int adler=adler32(decodeBuffer,pixelStart,chunkLength-11);
					writeIntBE(decodeBuffer,adler,outputTotal+chunkLength+4,4);
					int crc=crc32(decodeBuffer,outputTotal+4,chunkLength+4);
					writeIntBE(decodeBuffer,crc,outputTotal+chunkLength+8,4);
					flipX=0;
					flipY=0;
				}
			}
			inputTotal+=chunkLength+12;
			outputTotal+=chunkLength+12;
		}
		return decodeBuffer;
	}
	public static final int readIntBE( byte[] bytes,int off,int len)
	{
		int value=0;
		int i=0;
		int n=(len-1)*8;
		while(i<len)
		{
			value|=(bytes[off+i]&0xff)<<(n-8*i);
			i++;
		}	
		return value;
	}
	public static void writeIntBE( byte[] ba,int value,int off,int len)
	{
		int shift=(len-1)*8;
		int i=0;
		while(i<len)
		{
			ba[off+i]=(byte)((value>>(shift-8*i))&(0xff));
			i++;
		}
	}
	public static final long readLongBE(byte[] bytes,int off,int len)
	{
		long lng=0;
		int i=(len-1)*8;
		int x=0;
		while(x<len)
		{
			lng|=(bytes[off+x]&0xffL)<<(i-8*x);
			x++;
		}	
		return lng;
	}
	public static void writeLongBE(byte[] ba,long lng,int off,int len)
	{
		int i=(len-1)*8;
		int x=0;
		while(x<len)
		{
			ba[off+x]=(byte)((lng>>(i-8*x))&(0xffL));
			x++;
		}
	}
	public static char readCharLE(byte[] ba,int x)
	{
		return(char)((ba[x]&0xff)+(ba[x+1]<<8));
	}
	public static void writeCharLE(byte[] ba,char c,int x)
	{
		ba[x]=(byte)(c&0xff);
		ba[x+1]=(byte)(c>>8&0xff);
	}
	private static int crc32(byte[] bytes,int off,int len)
	{
		int crc=0xffffffff;
		int i;
		int j;
		if(workBuffer==null)
		{
			workBuffer=new int[0x100];
			for(i=0;i<=0xff;i++)
			{
				j=i;
				for(int k=8;k>0;k--)
				{
					if((j&1)==1)
						j=(j>>>1)^0xedb88320;
					else
						j>>>=1;
				}
				workBuffer[i]=j;
			}
		}
		while(len--!=0)
		{
			crc=(crc>>>8)^workBuffer[(crc^bytes[off++])&0xff];
		}
		return~crc;
	}
	private static int adler32(byte[] bytes,int off,int len)
	{
		int m=65521;
		int c=1;
		int d=0;
		len+=off;
		while(off<len)
		{
			c+=bytes[off++]&0xff;
			c%=m;
			d+=c;
			d%=m;
		}
		return(d<<16)+c;
	}
	private static int bitCount( int tmp)
	{
		int i=0;
		if(tmp<0)
		{
			i++;
			tmp&=0x7fffffff;
		}
		while(tmp!=0)
		{
			tmp=tmp-1&tmp;
			i++;
		}
		return i;
	}

	static int nextSetBitFrom( long lng,int i)
	{
		int n=0;
		lng>>=i;
		while(lng!=0)
		{
			if((lng&1)==1)
				return i+n;
			lng>>=1;
			n++;
		}
		return-1;
	}
	static int highestBitIndex( long bits)
	{
		if(bits==0)
			return-1;
		bits=(bits|bits>>1);
		bits=(bits|bits>>2);
		bits=(bits|bits>>4);
		bits=(bits|bits>>8);
		bits=(bits|bits>>16);
		bits=(bits|bits>>32);
		return countBits(bits>>1);
	}
	static int countBits( long bits){
		bits-=(bits>>>1) & 0x5555555555555555L;
		bits=((bits>>>2) & 0x3333333333333333L)+(bits & 0x3333333333333333L);
		bits=((bits>>>4)+bits) & 0x0f0f0f0f0f0f0f0fL;
		bits=bits*0x0101010101010101L>>>56;
		return(int)bits;
	}
}
