/*
 * Keeps save data in memory as four 0x2000-byte areas plus a one-slot working buffer, and writes
 * or reads that image as one file under the app's data directory. Callers fill or read the working
 * buffer with set/get and setAll/getAll, and saveSlot/loadSlot copy it to or from one of the first
 * three areas. save and load move the whole image through the staging array m_nRam, masking the
 * first three areas with a 7-bit code taken from their contents. All state is static, so every
 * instance shares it.
 */
package com.jalvalia.Rps05;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CRam {

    static public final int SLOT_SIZE = 0x2000;
    static public final int SLOT_MAX = 3;
    /**
     * Four areas, but saveSlot takes only slots 0-2, so the fourth (0x6000-0x7FFF) holds the
     * bookkeeping bytes at 0x6001-0x6003, which are never masked.
     */
    static private final int RAM_SIZE = (SLOT_SIZE * 4);
    static private final String RAM_FILE = "/rps05.ram";

    static private byte[] ram = new byte[RAM_SIZE];
    static private byte[] slot = new byte[SLOT_SIZE];
    /**
     * Staging copy for save and load, so masking never touches ram and a failed check on load
     * leaves ram as it was.
     */
    static private byte[] m_nRam = new byte[RAM_SIZE];
    static private int m_nSlot;   //前回のロード・セーブスロットNo.
    /**
     * Set true only by a successful save or by a load whose code check passes; load clears it
     * first.
     */
    static private boolean m_bRam;  //セーブ可不可

    public void init() {
        for(int i = 0; i < RAM_SIZE; i++) ram[i] = 0;
        for(int i = 0; i < SLOT_SIZE; i++) slot[i] = 0;
        m_nSlot = -1;
        m_bRam = false;
    }

    //スロットにデータをセット
    public boolean set(int pos, int data) {
        // Stores the low 8 bits of data; a pos outside the buffer returns false and changes
        // nothing.
        boolean ret = false;

        if((pos >= 0) && (pos < SLOT_SIZE)) {
            slot[pos] = (byte)(data & 0xFF);
            ret = true;
        }

        return ret;
    }

    //スロットからデータをゲット
    public static int get(int pos) {
        int ret = -1;

        if((pos >= 0) && (pos < SLOT_SIZE)) ret = CUtil.BtoI(slot[pos]);

        return ret;
    }

    //スロットにSLOTデータをセット
    public static boolean setAll(byte p[]) {
        boolean ret = false;

        if(p.length <= SLOT_SIZE) {
            System.arraycopy(p, 0, slot, 0, slot.length);
            ret = true;
        }

        return ret;
    }

    //スロットからSLOTデータをゲット
    public static boolean getAll(byte p[]) {
        boolean ret = false;

        if(p.length <= SLOT_SIZE) {
            System.arraycopy(slot, 0, p, 0, slot.length);
            ret = true;
        }

        return ret;
    }

    //ラムに１スロットセーブ
    public static boolean saveSlot(int pos) {
        boolean ret = false;

        if((pos >= 0) && (pos < SLOT_MAX)) {
        	m_nSlot = pos;  //スロット
            // Slot pos lands at offset pos * 0x2000, e.g. slot 2 at 0x4000.
            System.arraycopy(slot, 0, ram, (m_nSlot * SLOT_SIZE), SLOT_SIZE);
            // Kept in the unmasked area so load can restore it into m_nSlot.
            ram[0x6001] = (byte)m_nSlot;  //スロットNo記憶
            ret = true;
        }

        return ret;
    }

    //ラムをファイルにセーブ
    public static boolean save() {
        boolean ret = false;

        System.arraycopy(ram, 0, m_nRam, 0, RAM_SIZE); //現在の状態を保持
        
        //セーブ
        int code = getCode();
        // The code is taken from the first 0x6000 bytes before masking and stored outside them, so
        // load can unmask and recompute the same value.
        m_nRam[0x6002] = (byte)code;
        for(int i = 0; i < RAM_SIZE - SLOT_SIZE; i++) m_nRam[i] ^= code;
        FileOutputStream out = null;
        try {
        	// On any exception the stream is closed if open, the error is logged and false is
        	// returned with m_bRam unchanged.
        	String fname = "/data/data/" + CData.m_sPkgName + RAM_FILE;
            out = new FileOutputStream(fname);
            out.write(m_nRam);
            out.close();
        } catch(Exception e) {
            Log.e("[ERR]", "CRam.save:" + e);
            try {
                if(null != out) out.close();
            } catch(Exception e2) {
            }
            return ret;
        }

        m_bRam = true;
        ret = true;

        return ret;
    }

    //ラムからスロットロード
    public static boolean loadSlot(int pos) {
        boolean ret = false;

        if((pos >= 0) && (pos < SLOT_MAX)) {
            System.arraycopy(ram, (pos * SLOT_SIZE), slot, 0, SLOT_SIZE);
            ret = true;
        }

        return ret;
    }

    //ラムロード
    public static boolean load() {
        boolean ret = false;

        m_bRam = false;

        //ロード
        int size = 0;
        FileInputStream in = null;
        try {
        	String fname = "/data/data/" + CData.m_sPkgName + RAM_FILE;
            in = new FileInputStream(fname);
            do {
                size = in.read(m_nRam);
            } while(size > 0);
            in.close();
        } catch(Exception e) {
            Log.e("[ERR]", "CRam.load:" + e);
            try {
                if(null != in) in.close();
            } catch(Exception e2) {
            }
            return ret;
        }
        // The stored code is 0-127, so reading the byte back as an int keeps its value.
        int code = m_nRam[0x6002];
        for(int i = 0; i < RAM_SIZE - SLOT_SIZE; i++) m_nRam[i] ^= code;
        // XOR with the same code restores the bytes; ram is replaced only when the recomputed code
        // equals the stored one, otherwise false is returned.
        if(getCode() == code) {
            System.arraycopy(m_nRam, 0, ram, 0, RAM_SIZE); //ロードデータ有効
            m_bRam = true;
            m_nSlot = ram[0x6001];
            ret = true;
        }

        return ret;
    }

    //前回のロード・セーブスロットNo.ゲット
    public static int getLastSlot() {
        return m_nSlot;
    }

    //前回のロード・セーブスロットNo.セット
    public static void setLastSlot(int slot_no) {
        m_nSlot = slot_no;
    }

    //体験版ではないという痕跡をラムにのこす．
    public static void setExtra() {
        // Lives in the fourth area, so it reaches the file only with the next save.
        ram[0x6003] = 1;
    }

    //本当に?体験版でないの??
    static public boolean isExtra() {
        return ram[0x6003] > 0;
    }
    
    //コード計算
    private static byte getCode() {
        long inc = 0;
        // Bytes are signed, so the sum can be negative; only its low 7 bits are kept. Example: a
        // sum of 300 gives 300 & 0x7F = 44, and a sum of -5 gives 123.
        for(int i = 0; i < RAM_SIZE - SLOT_SIZE; i++) inc += m_nRam[i];
        byte code = (byte)(inc & 0x7F);  //128を越えないように
        return code;
    }

    //ラムはあるみたい．．．
    public static boolean isRam() {
        return m_bRam;
    }
}
