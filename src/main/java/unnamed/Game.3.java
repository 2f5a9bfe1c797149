/*
 * Drives the shop and inventory screens of a game canvas: it fills an item's info label, works out
 * how many of an item can be bought or sold, and opens the amount panel. Panels, item templates
 * and the player are static and shared by all methods. Each method reads the selected grid entry
 * through state[12] and resolves it to an item type id. It then writes its results into named
 * labels of a panel. Buy and sell set maxAmount and selectedAmount before panel 11 opens and shows
 * them. A final helper reports whether any class named in a text entry can be loaded.
 */
package unnamed;

import com.delphi.game.XConnection;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable, Entity
{
    public static byte[][] resourceData;
    public static int globalIndex = 0;
    public static Item[] itemTemplates;
    public static Player player;
    public static Panel[] panels;
    public int selectedAmount = 0;
    public int maxAmount = 0;
    public int pricePercent = 100;
    public String[] itemTypeNames = null;
    /**
     * Text colours indexed by Item.quality, so a quality must lie between 0 and 4.
     */
    public static int[] qualityColors = {16777215, 16623902, 65340, 13369548, 16711680};
    public XConnection connection;
    public static String[] texts;
    public int screenOffset = 62;
    public byte[][] shopData;

    //绘制装备信息

    private void drawItemInfo(int panelIndex, Player owner, int gridIndex) {

        // Grid children are named "G" plus the grid index, so gridIndex 2 looks up "G2".
        Form2 g = (Form2)panels[panelIndex].getChild(new StringBuffer().append("G").append(gridIndex).toString());

        Item item = null;
        boolean equippedFlag = false;

        if (null == owner.inventory)return;
        // Returns when state[11] is zero or below; otherwise state[12] indexes the entry that
        // holds the item type id.
        if(g.state[11] <= 0)return;
        int uid = Utils.toInt(g.entries[g.state[12]]);


        item = Player.findItemByType(owner.getInventory(),uid);

        boolean isEquipped = false;
        for(int j=0;j<player.equipSlots.length; j++){
            if(null == player.inventory)break;
            if(player.equipSlots[j] == item.typeId){
                isEquipped = true;
                // Only on panel 9, and only for slots other than the last two, slot j also writes
                // label L(17+j); slot 0 writes L17.
                if(j < player.equipSlots.length-2 && player.equipSlots[j] != -1 && panelIndex == 9){

                    setPanelLabel(panels[9],"L"+(17+j),TextData.equipNames[(Game.itemTemplates[player.equipSlots[j]]).slotIndex]);
                }
                // Redraws the selected entry with its own icon, value and tag, but with empty text
                // and colour 65280.
                g.setItem(g.state[12],g.getItemIcon(g.state[12]),"",g.getItemValue(g.state[12]),g.getItemTag(g.state[12]),65280);
                break;
            }
        }
        if(item.typeId == 74){//类型 74 的物品同样标记为已装备
            isEquipped = true;

            g.setItem(g.state[12],g.getItemIcon(g.state[12]),"",g.getItemValue(g.state[12]),g.getItemTag(g.state[12]),65280);

        }
        // Builds the text as category:name×count[grade followed by texts[16] and the equipped
        // mark, then a newline and the description.
        String info = new StringBuffer().append(itemTypeNames[item.category])
               .append(":").append(item.name)
               .append("×").append(item.count)
               .append("[").append(item.getGrade())
               .append(texts[16])
               .append((isEquipped)?"已装备":"")
               .append("\n")
               .append(item.description).toString();
        setPanelText(panels[panelIndex],"L15",info,qualityColors[item.quality]);
    }
/**
 * 设置购买指定物品的数量
 */
    private void prepareBuyAmount() {
        if (shopData == null) {
            showMessage(texts[26]);
            return;
        }
        Item item = new Item();
        Item item2 = null;
        Form2 shopListForm = (Form2) panels[6].getChild("G0");
        int uid = Utils.toInt(shopListForm.entries[shopListForm.state[12]]);
        // The template copy supplies maxCount and price, and uid indexes the template array
        // directly.
        item2 = Item.copy(itemTemplates[uid]);
        maxAmount = item2.maxCount;
        if (maxAmount <= 0) {
            showMessage("已是最大数量！");
            return;
        }
        // Whatever the player already holds of this type comes off the cap: maxCount 99 with 40
        // held leaves 59.
        if (null != player.getInventory() && null != Player.findItemByType(player.getInventory(), uid)) {
            short itemId = Player.findItemByType(player.getInventory(), uid).getId();
            Item itemX = Player.findItemById(player.getInventory(), itemId);
            maxAmount -= itemX.count;
            if (maxAmount <= 0) {
                showMessage("已是最大数量！");
                return;
            }
        }

        int tmp1 =item2.price;

        // Caps the amount by what stat 0x21 can pay at pricePercent of the price: a price of 50 at
        // 100 percent with a stat of 230 allows 230/50 = 4.
        maxAmount = maxAmount > player.getStat((byte) 0x21) / (tmp1 * pricePercent / 100) ? player.getStat((byte) 0x21) / (tmp1 * pricePercent / 100) : maxAmount;

        if (maxAmount <= 0) {
            // When nothing is affordable, a confirm prompt replaces the amount panel.
            showConfirm(texts[28] + "现在进入点播秘籍界面？", texts[221]);
            return;
        }

        // Buying starts at one unit.
        selectedAmount = 1;

        if (maxAmount != 0) {
            openPanel(11);
            setPanelText(panels[11], "T0", new StringBuffer().append(selectedAmount).append("").toString(), -1);
            setPanelText(panels[11], "L12", new StringBuffer().append(texts[31]).append(maxAmount).append("]").toString(), -1);
        }else {
            showMessage(texts[32]);
        }

    }
    private void prepareSellAmount() {

        Item item2 = null;
        if(null == player.getInventory()){
            showMessage(texts[29]);
            return;
        }
        Form2 shopListForm = (Form2) panels[29].getChild("G0");
        int uid = Utils.toInt(shopListForm.entries[shopListForm.state[12]]);
        item2 = Player.findItemByType(player.getInventory(), uid);
        if(null == item2){
            return;
        }
        // A zero price marks an item that cannot be sold.
        if (item2.price == 0) {
            showMessage(texts[215]);
            return;
        }

        boolean flag = false;
        // If the type sits in any equip slot, one unit must stay, so a single worn item is refused
        // and a larger stack holds one back.
        for(int j=0;j<player.equipSlots.length; j++){
            if(null == player.inventory)break;
            if(player.equipSlots[j] == item2.typeId){
                if(item2.count <= 1){
                    showMessage(texts[30]);
                    return ;
                }else{
                    flag = true;
                }

            }
        }
        // For example, 5 held with one worn gives a maximum of 4.
        maxAmount = item2.count + ((flag)?-1:0);

        // Selling starts at the whole allowed amount.
        selectedAmount = maxAmount;

        if (maxAmount != 0) {
            openPanel(11);
            setPanelText(panels[11], "T0", new StringBuffer().append(selectedAmount).append("").toString(), -1);
            setPanelText(panels[11], "L12", new StringBuffer().append(texts[31]).append(maxAmount).append("]").toString(), -1);
        }else {
            showMessage(texts[32]);
        }

    }
        /**
 * 检查关键类是否存在，或运行时总内存是否为 8000000
 * @return boolean
 */
    private static boolean hasRequiredClasses(){
        // texts[68] holds comma-separated class names, and the first one that loads makes the
        // later ones skip the lookup.
        Vector cla = Utils.split(texts[68],',');
        boolean cl = false;
        for(int i=0;i<cla.size();i++){
            try{
                if(!cl){
                    if(Class.forName((String)cla.elementAt(i)) != null){
                        cl = true;

                    }
                }

            }catch(ClassNotFoundException cf){

            }
        }
        // When no class loads, a total runtime memory of exactly 8000000 bytes also counts as a
        // pass.
        if(!cl && Runtime.getRuntime().totalMemory() == 8000000L){
            cl = true;
        }

        return cl;
    }

}
