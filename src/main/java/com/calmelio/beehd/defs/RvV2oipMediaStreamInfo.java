/*
 * Holds one snapshot of a media stream's description and statistics: media type, direction, codec,
 * resolution, frame size and rate, bandwidth, packet loss, jitter and flow-control and fast-update
 * counters. The constructor is private and the only setter is package-private, so code outside
 * this class cannot build one with new, and only code in this package can fill it. The setter
 * turns its four int codes into typed values through each type's set method and copies the other
 * ints as they are. The public getters only read back what the last setter call stored.
 */
package com.calmelio.beehd.defs;

@SuppressWarnings("unused")
public class RvV2oipMediaStreamInfo {
        private RvV2oipMediaType            meMediaType;	  /* media type */
        private RvV2oipMediaDirection         meDirection;	 /* media direction */
        private RvV2oipMediaCodecType         meCodecType;
        private RvV2oipMediaVideoResolutionType           mresolution;
        private int                         mframeWidth;     /* frame width */
        private int                         mframeHeight;    /* frame height */
        private int                         mframeRate;      /* frame per second*/
        private int                         mbandwidth;
        private int                         mtotalPacketLoss;
        private int                         mperiodicPacketLossPercent;
        private int                         mjitter;
        private int                         mflowControlRequests;
        private int                         mflowControlLastValue;
        private int                         mfastUpdateRequests;
        
      
       /**
        * Private, so new instances come only from inside this class; until the setter runs, the
        * four typed fields are null and every int field is 0.
        */
       private RvV2oipMediaStreamInfo()
       {  }
       /**
        * Overwrites every field in one call, so a reader sees the values of whichever call ran
        * last; the first four arguments are int codes handed to RvV2oipMediaType,
        * RvV2oipMediaDirection, RvV2oipMediaCodecType and RvV2oipMediaVideoResolutionType set
        * methods, and the rest are stored without any range check.
        */
       void setRvV2oipMediaStreamInfo(int eMediaType,
												int  eDirection,
												int eCodecType,
												int  resolution,
												int  frameWidth,
												int  frameHeight,     	    	
												int frameRate,	
												int  bandwidth, 
												int  totalPacketLoss,
												int  periodicPacketLossPercent,
												int  jitter, 
												int  flowControlRequests,
												int  flowControlLastValue,
												int  fastUpdateRequests) {
    	   meMediaType = RvV2oipMediaType.set(eMediaType);
    	   meDirection = RvV2oipMediaDirection.set(eDirection);
    	   meCodecType = RvV2oipMediaCodecType.set(eCodecType);
    	   mresolution = RvV2oipMediaVideoResolutionType.set(resolution);
    	   mframeWidth = frameWidth ;
    	   mframeHeight = frameHeight;
    	   mframeRate = frameRate;    
    	   mbandwidth = bandwidth;    
    	   mtotalPacketLoss = totalPacketLoss;
    	   mperiodicPacketLossPercent = periodicPacketLossPercent;
    	   mjitter = jitter; 
    	   mflowControlRequests = flowControlRequests;
    	   mflowControlLastValue = flowControlLastValue;
    	   mfastUpdateRequests = fastUpdateRequests;         
       }
       /**
        * The getters return the stored references and ints directly and compute nothing.
        */
       public RvV2oipMediaType  getMediaType      (){return meMediaType;}
       public RvV2oipMediaDirection  getDirection      (){return meDirection;}
       public RvV2oipMediaCodecType  getCodecType      (){return meCodecType;}
       public RvV2oipMediaVideoResolutionType  getResolution      (){return mresolution;}
       public int                 getFrameWidth   (){return mframeWidth;}
	   public int                 getFrameHeight  (){return mframeHeight;}
	   public int                 getFrameRate	    (){return mframeRate;}
       public int        		  getBandwidth    (){return mbandwidth;}
       public int        		  getTotalPacketLoss(){return mtotalPacketLoss;}
       public int        		  getPeriodicPacketLossPercent(){return mperiodicPacketLossPercent;}
       public int        		  getJitter         (){return mjitter;}
       public int        		  getFlowControlRequests    (){return mflowControlRequests;}
       public int        		  getFlowControlLastValue(){return mflowControlLastValue;}
       public int        		  getFastUpdateRequests         (){return mfastUpdateRequests;}
 }
