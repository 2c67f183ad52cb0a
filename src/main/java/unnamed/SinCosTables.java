/*
 * Loads two 90-entry short tables from the bundled sin and cos resources at construction; if a
 * resource is missing or too short, the error is printed and the unread entries stay zero.
 */
package unnamed;

import java.io.DataInputStream;

public final class SinCosTables {
    public short[] sin=new short[90];
    public short[] cos=new short[90];
    /** Creates a new instance of SinCosTables */
    public SinCosTables() {
        try{
            DataInputStream sn=new DataInputStream(this.getClass().getResourceAsStream("/sincos/sin.int"));
            DataInputStream cs=new DataInputStream(this.getClass().getResourceAsStream("/sincos/cos.int"));
            for (int i=0;i<90;i++){
                sin[i]=sn.readShort();
                cos[i]=cs.readShort();                
            }
        }catch(Exception ex){
            System.out.println("Sincos is not av!!!");
        }
    }    
}
