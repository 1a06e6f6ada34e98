/*
 * Walks a raw USB configuration descriptor blob once, collecting the video-class capture modes and
 * streaming IN endpoints it declares, plus the control interface and the UVC version. Callers then
 * sort modes with ranked and, after negotiating a payload size, call endpoint. endpoint prefers a
 * bulk endpoint on the mode's interface, and otherwise takes the smallest isochronous one whose
 * capacity covers the payload.
 */
package art.photoui.companion;

import android.hardware.usb.UsbConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class UvcDescriptors {
    public static final int MJPEG=0, YUY2=1; public static final int MAX_FRAME=8*1024*1024;
    public static final class Mode{public final int iface,format,frame,encoding,width,height,interval,maxFrame;Mode(int iface,int format,int frame,int encoding,int width,int height,int interval,int maxFrame){this.iface=iface;this.format=format;this.frame=frame;this.encoding=encoding;this.width=width;this.height=height;this.interval=interval;this.maxFrame=maxFrame;}
        @Override public String toString(){return (encoding==MJPEG?"MJPEG ":"YUY2 ")+width+"×"+height+" / "+String.format(Locale.US,"%.1f",10000000d/interval)+" fps";}}
    public static final class Endpoint{public final int iface,alternate,address,kind,capacity,interval;Endpoint(int iface,int alternate,int address,int kind,int capacity,int interval){this.iface=iface;this.alternate=alternate;this.address=address;this.kind=kind;this.capacity=capacity;this.interval=interval;}}
    public final List<Mode> modes=new ArrayList<Mode>(); public final List<Endpoint> endpoints=new ArrayList<Endpoint>();
    public int version=0x100, control=-1;

    private static int u16(byte[] b,int o){return (b[o]&255)|((b[o+1]&255)<<8);} 
    private static long u32(byte[] b,int o){return (b[o]&255L)|((b[o+1]&255L)<<8)|((b[o+2]&255L)<<16)|((b[o+3]&255L)<<24);} 

    public static UvcDescriptors parse(byte[] d) throws IOException {
        if(d==null||d.length<9||d.length>65536) throw new IOException("UVC descriptors missing/oversized");
        // iface, alt, cls and sub follow the latest interface descriptor. format and formatIndex
        // are reset there, so frames never attach to another interface's format.
        UvcDescriptors out=new UvcDescriptors(); int p=0,iface=-1,alt=0,cls=0,sub=0,format=-1,formatIndex=0; byte[] yuy2Guid=new byte[]{89,85,89,50,0,0,16,0,-128,0,0,-86,0,56,-101,113};
        while(p<d.length){int len=d[p]&255,next=p+len;if(len<2||next>d.length)throw new IOException("Invalid USB descriptor length");int t=d[p+1]&255;
            if(t==4){if(len<9)throw new IOException("Short interface descriptor");iface=d[p+2]&255;alt=d[p+3]&255;cls=d[p+5]&255;sub=d[p+6]&255;if(cls==UsbConstants.USB_CLASS_VIDEO&&sub==1&&out.control<0)out.control=iface;format=-1;formatIndex=0;}
            if(t==0x24&&cls==UsbConstants.USB_CLASS_VIDEO){if(len<3)throw new IOException("Short UVC descriptor");int st=d[p+2]&255;if(sub==1&&st==1&&len>=5)out.version=u16(d,p+3);
             // An uncompressed format counts as YUY2 only if the 16 bytes at offset 5 equal
             // yuy2Guid and offset 21 holds 16. Subtypes 16 and 12 clear the format, so their
             // frames are skipped.
             if(sub==2&&st==6){if(len<11)throw new IOException("Short MJPEG format");formatIndex=d[p+3]&255;format=MJPEG;}
             else if(sub==2&&st==4){if(len<27)throw new IOException("Short uncompressed format");formatIndex=d[p+3]&255;format=YUY2;for(int i=0;i<16;i++)if(d[p+5+i]!=yuy2Guid[i])format=-1;if((d[p+21]&255)!=16)format=-1;}
             else if(sub==2&&(st==16||st==12)){format=-1;formatIndex=0;}
             else if(sub==2&&((st==7&&format==MJPEG)||(st==5&&format==YUY2))){if(len<26)throw new IOException("Short frame descriptor");int w=u16(d,p+5),h=u16(d,p+7),types=d[p+25]&255;long maxf=u32(d,p+17),interval;
               // The discrete pick is the smallest interval at or above 333333 (30.0 fps by
               // toString), else the smallest one listed: 166666, 333333, 666666 gives 333333. The
               // continuous branch rounds max(333333, min) up to the min+k*step grid, else takes
               // the last grid point within max: min 100000 and step 100000 give 400000, or 300000
               // if max is 350000.
               if(types!=0){if(len<26+types*4)throw new IOException("Short discrete intervals");long best=Long.MAX_VALUE,fallback=Long.MAX_VALUE;for(int i=0;i<types;i++){long v=u32(d,p+26+i*4);if(v<1)throw new IOException("Invalid interval");fallback=Math.min(fallback,v);if(v>=333333)best=Math.min(best,v);}interval=best==Long.MAX_VALUE?fallback:best;}
               else{if(len<38)throw new IOException("Short continuous intervals");long min=u32(d,p+26),max=u32(d,p+30),step=u32(d,p+34);if(min<1||max<min||step<1)throw new IOException("Invalid continuous intervals");long want=Math.max(333333,min);interval=min+((want-min+step-1)/step)*step;if(interval>max)interval=min+((max-min)/step)*step;}
               // For YUY2, maxFrame is recomputed as width*height*2 (614400 for 640×480) rather
               // than read from the descriptor.
               if(w>=16&&h>=16&&w<=1920&&h<=1080&&(w&1)==0&&maxf>0&&maxf<=MAX_FRAME&&interval<=Integer.MAX_VALUE&&formatIndex>0&&(d[p+3]&255)>0)out.modes.add(new Mode(iface,formatIndex,d[p+3]&255,format,w,h,(int)interval,format==YUY2?w*h*2:(int)maxf));}}
            // Capacity is the packet size (low 11 bits) times 1 plus bits 11-12: 0x1400 gives 3 ×
            // 1024 = 3072, the largest value kept.
            if(t==5&&cls==UsbConstants.USB_CLASS_VIDEO&&sub==2){if(len<7)throw new IOException("Short endpoint descriptor");int addr=d[p+2]&255,type=d[p+3]&3,maxPacket=u16(d,p+4),cap=(1+((maxPacket>>>11)&3))*(maxPacket&0x7ff);if((addr&0x80)!=0&&(type==UsbConstants.USB_ENDPOINT_XFER_ISOC||type==UsbConstants.USB_ENDPOINT_XFER_BULK)&&cap>0&&cap<=3072)out.endpoints.add(new Endpoint(iface,alt,addr,type,cap,d[p+6]&255));}
            p=next;}
        if(out.control<0||out.modes.isEmpty())throw new IOException("Capture ไม่ประกาศ UVC MJPEG/YUY2 ที่รองรับ (สูงสุด 1920×1080)");return out;}

    public List<Mode> ranked(final boolean weak){List<Mode>out=new ArrayList<Mode>(modes);Collections.sort(out,new Comparator<Mode>(){public int compare(Mode a,Mode b){return Long.compare(score(a,weak),score(b,weak));}});return out;}
    /**
     * Lower scores win. The YUY2 penalty exceeds any area gap plus the penalty for intervals above
     * 666667, so every MJPEG mode ranks ahead of every YUY2 mode. With weak set, MJPEG 1280×720
     * scores 921600 − 307200 = 614400.
     */
    private static long score(Mode m,boolean weak){long area=m.width*m.height,target=weak?640*480:1280*720;return (m.encoding==YUY2?100000000L:0)+Math.abs(area-target)+(m.interval>666667?5000000L:0);}
    // A bulk endpoint always fits; isochronous ones must fit the payload.
    public Endpoint endpoint(Mode m,long payload)throws IOException{Endpoint best=null;for(Endpoint e:endpoints)if(e.iface==m.iface&&(e.kind==UsbConstants.USB_ENDPOINT_XFER_BULK||(payload>0&&e.capacity>=payload))&&(best==null||(e.kind==UsbConstants.USB_ENDPOINT_XFER_BULK&&best.kind!=UsbConstants.USB_ENDPOINT_XFER_BULK)||(e.kind==best.kind&&e.capacity<best.capacity)))best=e;if(best==null)throw new IOException("UVC bandwidth/endpoint ไม่รองรับ payload "+payload);return best;}
}
