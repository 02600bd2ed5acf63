/*
 * Keeps the chat contact list and message history in static Vectors and persists both in the
 * "msgs.db" record store. init loads contacts, then messages, which also queues the ids of
 * contacts with unread messages in pendingContactIds. It then rewrites the messages record and
 * prunes contacts that have no messages and are not marked saved. openNextMessage shows one queued
 * chat per call and, once the queue is empty, builds the contact list screen. currentIndex, set
 * there, is the contacts position that markSaved and markUnsaved act on. Every change to either
 * list is saved immediately. Each save writes a CRC16 of the data (slot 2 for contacts, 3 for
 * messages) and the data itself (record 4 for contacts, 5 for messages); the loaders compare the
 * two.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MessageStore implements CommandHandler
{
    public static Vector contacts = null;
    public static Vector messages = null;
    /**
     * Contact ids whose messages arrived unread, kept without duplicates in first-seen order;
     * openNextMessage consumes them from the front.
     */
    public static Vector pendingContactIds = null;
    
    /**
     * Position in contacts, not a contact id.
     */
    public static int currentIndex;
    
    public static String lastMessage = "";
    
    private static GameLogic game;
    
    /**
     * Next id to hand out. It is saved with the contacts, so ids keep increasing across restarts.
     */
    public static int contactCounter;
    
    private static final String RECORDSTORE_FILENAME = "msgs.db";
    
    public static CustomList contactScreen;
    
    private MessageStore() {}
    
    /**
     * Call order matters: messages must be loaded after contacts and before removeUnusedContacts,
     * which checks each contact against the loaded messages.
     */
    public static void init(GameLogic game) 
    { 
        MessageStore.game = game;
        pendingContactIds = new Vector();
        
        loadContacts();
        Assets.loadProgress = 50;
        loadMessages();
        Assets.loadProgress = 60;
        // Writes the messages record and its checksum straight back after loading.
        saveMessages();
        Assets.loadProgress = 70;
        removeUnusedContacts();
        MessageScreens.init(game);
        
        if (pendingContactIds.size() > 0)   // есть сообщения
        {
            BoardScreen.startAnimation();
            GameScreen.startSession(0, 0, 22, 194);
        }
    }
    
    public static void showList()
    {
        GameLogic.connectMode = 4;
        game.startConnection();
    }
    
    public static void openNextMessage()
    {
        if (pendingContactIds.size() > 0) // есть еще новые сообщения
        {
            // The head of the queue is read twice before it is removed, so currentIndex and the
            // chat refer to the same contact.
            currentIndex = indexOfContact(((Integer)pendingContactIds.firstElement()).intValue());
            MessageScreens.showChat(((Integer)pendingContactIds.firstElement()).intValue(), null);
            pendingContactIds.removeElementAt(0);
            return;
        }
        
        // сообщения кончились - показываем список контактов
        BoardScreen.stopAnimation();
        GameScreen.endSession();
        contactScreen = new CustomList(Strings.get("cont_list"))
        {      
            private Command newMessageCommand = new Command(Strings.get("new_msg2"), 1, 1);
            private Command backCommand = new Command(Strings.get("back"), 2, 2);
            
            {
                CanvasScreen.setBackground(BoardScreen.createIntroImage());
                setTopMargin(50);
                setScrollPosition(-1);
                // Row 0 of the list is the "new contact" entry, so contact k sits on row k + 1.
                String[] arr = MessageStore.getContactNames();
                GameState.submitContactNames(arr);
                addItem(Strings.get("newcont"));         
                for (int i = 0; i < arr.length; i++)
                {
                    addItem("- " + arr[i]);
                }
                setCommand(backCommand, 1);
                setCommand(newMessageCommand, 7);
            }
            public void runCommand(Command command)
            {
                if (command == newMessageCommand)
                {
                    MessageScreens.showNewMessage("");
                }
                else if (command == backCommand)
                {
                    if (GameLogic.running) MessageStore.getGame().showBackScreen();
                    else MessageStore.getGame().showMenu();
                }
                else
                {
                    currentIndex = selectedIndex;
                    if (currentIndex != 0) // контакт
                    {
                        // Converts the list row back to a contacts index by removing the offset of
                        // the "new contact" row.
                        currentIndex--;
                        MessageScreens.Contact contact = (MessageScreens.Contact)contacts.elementAt(currentIndex);
                        // A contact with no stored messages opens the compose box titled with its
                        // name instead of an empty chat.
                        if (hasMessage(contact.id))
                        {
                            MessageScreens.showChat(contact.id, contact);
                        }
                        else
                        {
                            MessageScreens.currentTitle = contact.name;
                            MessageScreens.showWriteBox();
                        }
                    }
                    else
                    {
                        MessageScreens.showAddContact();
                    }
                }
            }
        };
        MessageScreens.screenState = -1;
        GameLogic.setScreen(contactScreen);
    }
    
    /**
     * Moves the named contacts, in the given order, to the front of both the contacts Vector and
     * the on-screen list, marking moved rows with "+ ". The scan position srcPos never moves
     * backwards, so newNames must follow the current order of contacts; otherwise the scan runs
     * off the end of names.
     */
    public static void reorderContacts(String[] newNames)
    {
        // перемещаем контакты
        String[] names = buildContactNames();
        int srcPos = 0;
        int destPos = 0;

        for (int i = 0; i < newNames.length; i++)
        {
            while (!newNames[i].equals(names[srcPos++]));
            MessageScreens.Contact contact = (MessageScreens.Contact)contacts.elementAt(srcPos - 1);
            contacts.insertElementAt(contact, destPos);
            // The insert shifted the moved contact from srcPos - 1 to srcPos, so this removes the
            // old copy.
            contacts.removeElementAt(srcPos);
            destPos++;
       
            // List rows are one ahead of contact indexes. After destPos++, the row of the new
            // position equals destPos, and the old row srcPos has been pushed to srcPos + 1.
            contactScreen.insertItem(destPos, "+ " + newNames[i]);
            contactScreen.removeItem(srcPos + 1);
        }
    }
    
    private static String[] buildContactNames()
    {
        String[] names = new String[contacts.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = ((MessageScreens.Contact)contacts.elementAt(i)).name;
        }
        return names;
    }
    
    /**
     * Creates the contact with state 0 if the name is unknown. Only incoming messages queue the
     * contact as pending.
     */
    public static void addMessage(String contactName, String text, String date, boolean isNew, boolean outgoing)
    {
        int contactId;
        if ((contactId = findContactId(contactName)) == -1)
        {
            contactId = MessageStore.addContact(contactName, (byte) 0);
        }
        
        // добавление сообщения
        MessageScreens.Message message = new MessageScreens.Message();
        message.contactId = contactId;
        message.text = text;
        message.date = date;
        message.isNew = isNew;
        message.outgoing = outgoing;
        messages.addElement(message);
        // Keeps at most 50 messages by dropping the oldest; at the 51st message, index 0 is
        // removed.
        if (messages.size() > 50)
        {
            messages.removeElementAt(0);
        }
     
        saveMessages();
        
        // является ли сообщение новым?
        Integer contactIdObject = new Integer(contactId);
        if (!outgoing && !pendingContactIds.contains(contactIdObject))
        {
            pendingContactIds.addElement(contactIdObject);
        }
    }
    
    public static int findContactId(String name)
    {
        // Returns the id of the first contact whose name matches, or -1.
        synchronized (contacts)
        {
            int contactId = -1;
            for (int i = 0; i < contacts.size(); i++)
            {
                if (((MessageScreens.Contact)contacts.elementAt(i)).name.equals(name))
                {
                    contactId = ((MessageScreens.Contact)contacts.elementAt(i)).id;
                    break;
                }
            }
            return contactId;
        }
    }
    
    private static int indexOfContact(int contactId)
    {
        for (int i = 0; i < contacts.size(); i++)
        {
            if (((MessageScreens.Contact)contacts.elementAt(i)).id == contactId)
            {
                return i;
            }
        }
        return -1;
    }
    
    public static MessageScreens.Contact getContact(int contactId)
    {
        for (int i = 0; i < contacts.size(); i++)
        {
            if (((MessageScreens.Contact)contacts.elementAt(i)).id == contactId)
            {
                return (MessageScreens.Contact)contacts.elementAt(i);
            }
        }
        return null;
    }
    
    /**
     * Returns -1 without saving if the name already exists. Otherwise it assigns contactCounter
     * and saves the contact list, counter included.
     */
    public static int addContact(String name, byte state)
    {
        synchronized (MessageStore.contacts)
        {
        // проверка на дубликаты
            for (int i = 0; i < MessageStore.contacts.size(); i++)
            {
                if (((MessageScreens.Contact)MessageStore.contacts.elementAt(i)).name.equals(name))
                {
                    return -1; // контакт уже есть
                }
            }

            MessageScreens.Contact contact = new MessageScreens.Contact();
            contact.name = name;
            contact.id = contactCounter++;
            contact.state = state;
            MessageStore.contacts.addElement(contact);
            saveContacts();
            return contact.id;
        }
    }
    
    private static void saveMessages()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(RECORDSTORE_FILENAME, true);
            byte[] data = serializeMessages();
            // On an empty store, this adds one-byte placeholders in the contact slots, so the
            // messages data lands at record 5, where loadMessages reads it.
            if (recordStore.getNumRecords() == 0)
            {
                SettingsStore.writeHeaderByte(recordStore, 1, false);
                byte[] emptyRecord = new byte[1];
                recordStore.addRecord(emptyRecord, 0, emptyRecord.length); // индекс 2 - пустышка
                SettingsStore.writeShort(recordStore, Checksum.crc16(data), false, 3);
                recordStore.addRecord(emptyRecord, 0, emptyRecord.length); // индекс 4 - пустышка
                recordStore.addRecord(data, 0, data.length); // индекс 5 - сами данные
            }
            else
            {
                SettingsStore.writeHeaderByte(recordStore, 1, true);
                SettingsStore.writeShort(recordStore, Checksum.crc16(data), true, 3);
                recordStore.setRecord(5, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } 
        catch (Exception e)
        {
            // Closes the store that the failed save left open before reporting.
            closeStore(recordStore);
            Alert.show("Error: Can't save messages list to RMS!\n" + e.toString());
        }
    }
    
    private static void saveContacts()
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(RECORDSTORE_FILENAME, true);
            byte[] data = serializeContacts();
            // Mirrors saveMessages: placeholders keep record 4 for the contacts and record 5 for
            // the messages.
            if (recordStore.getNumRecords() == 0) // пустой RMS
            {
                SettingsStore.writeHeaderByte(recordStore, 1, false);
                SettingsStore.writeShort(recordStore, Checksum.crc16(data), false, 2);
                byte[] emptyRecord = new byte[1];
                recordStore.addRecord(emptyRecord, 0, emptyRecord.length); // индекс 3 - пустышка
                recordStore.addRecord(data, 0, data.length); // индекс 4 - сами данные
                recordStore.addRecord(emptyRecord, 0, emptyRecord.length); // индекс 5 - пустышка
            }
            else
            {
                SettingsStore.writeHeaderByte(recordStore, 1, true);
                SettingsStore.writeShort(recordStore, Checksum.crc16(data), true, 2);
                recordStore.setRecord(4, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            closeStore(recordStore);
            Alert.show("Error: Can't save contact list to RMS!\n" + e.toString());
        }
    }
    
    public static boolean hasMessage(int contactId)
    {
        for (int i = 0; i < messages.size(); i++)
        {
            if (((MessageScreens.Message)messages.elementAt(i)).contactId == contactId)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the contact's messages oldest first and clears their unread flags. The list is saved
     * even when nothing matched.
     */
    public static Vector takeMessages(int contactId)
    {
        Vector v = new Vector();
        for (int i = 0; i < messages.size(); i++)
        {
            if (((MessageScreens.Message)messages.elementAt(i)).contactId == contactId)
            {
                ((MessageScreens.Message)messages.elementAt(i)).isNew = false;
                v.addElement(messages.elementAt(i));
            }
        }
        // помечаем сообщения как прочитанные
        MessageStore.saveMessages();
        return v;
    }
    
    private static byte[] serializeMessages()
    {
        byte[] data = null;
        byte[] buffer = new byte[1];
        // The capacity is only an initial size guess; the stream grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(messages.size() * 50 + 4);
        DataOutputStream os = new DataOutputStream(baos);
        try 
        {
            // записываем количество сообщений
            os.writeInt(messages.size());
            // Per message: int contactId, a flag byte (bit 0 unread, bit 1 outgoing), then text
            // and date via DataUtils. parseMessages reads the same order.
            for (int i = 0; i < messages.size(); i++)
            {
                MessageScreens.Message message = (MessageScreens.Message)messages.elementAt(i);
                os.writeInt(message.contactId); // пишем id контакта
                buffer[0] = (byte)(message.isNew ? 1 : 0);
                buffer[0] |= (message.outgoing ? 1 : 0) << 1;
                os.write(buffer); // пишем флаги
                // Strings go straight to baos. DataOutputStream passes each write through without
                // buffering, so the bytes stay in order. Returns null if an IOException is caught.
                DataUtils.writeString(baos, message.text); // пишем само сообщение
                DataUtils.writeString(baos, message.date); // пишем дату
            }
            data = baos.toByteArray();
            os.close();
            baos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Alert.show("Can't convert message list to byte array! :-(");
        }
        
        return data;
    }
    
    /**
     * On an IOException, returns the messages read so far. As a side effect, this fills
     * pendingContactIds with each contact that has an unread message.
     */
    private static Vector parseMessages(byte[] data)
    {
        Vector v = new Vector();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream is = new DataInputStream(bais);
        try
        {
            int count = is.readInt(); // количество записей
            for (int i = 0; i < count; i++)
            {
                int contactId = is.readInt(); // id контакта
                byte flags = is.readByte();
                boolean isNew = (flags & 1) == 1; // первый справа бит
                // For example, flags 3 means unread and outgoing; flags 2 means read and outgoing.
                boolean outgoing = ((flags & 2) >> 1) == 1; // второй справа бит
                String msg = DataUtils.readString(is); // само сообщение
                String date = DataUtils.readString(is); // дата
                MessageScreens.Message message = new MessageScreens.Message();
                message.contactId = contactId;
                message.text = msg;
                message.date = date;
                message.isNew = isNew;
                message.outgoing = outgoing;
                v.addElement(message);
                if (isNew)
                {
                    Integer contactIdObject = new Integer(contactId);
                    if (!pendingContactIds.contains(contactIdObject))
                    {
                        pendingContactIds.addElement(contactIdObject);
                    }
                }
            }
        } 
        catch (IOException e)
        {
            e.printStackTrace();
            Alert.show("Can't retrieve MessageList from byte array! :-(");
        }
        
        return v;
    }
    
    private static byte[] serializeContacts()
    {
        byte[] data = null;
        // Layout: int contactCounter, int count, then per contact a state byte, an int id and the
        // name. parseContacts reads the same order.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(contacts.size() * 21 + 8);
        DataOutputStream os = new DataOutputStream(baos);
        try 
        {
            // пишем счётчик контактов
            os.writeInt(contactCounter);
            // записываем количество записей
            os.writeInt(contacts.size());
            for (int i = 0; i < contacts.size(); i++)
            {
                MessageScreens.Contact contact = (MessageScreens.Contact)contacts.elementAt(i);
                os.writeByte(contact.state); // пишем состояние
                os.writeInt(contact.id); // пишем id
                DataUtils.writeString(baos, contact.name); // пишем имя контакта
            }
            data = baos.toByteArray();
            os.close();
            baos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Alert.show("Can't convert contact list to byte array! :-(");
        }
        
        return data;
    }
    
    private static Vector parseContacts(byte[] data)
    {
        Vector v = new Vector();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream is = new DataInputStream(bais);
        try
        {
            // Restores the id counter along with the contacts.
            contactCounter = is.readInt();
            int count = is.readInt(); // количество записей
            for (int i = 0; i < count; i++)
            {
                MessageScreens.Contact contact = new MessageScreens.Contact();
                contact.state = is.readByte(); // состояние
                contact.id = is.readInt();
                contact.name = DataUtils.readString(is);
                v.addElement(contact);
            }
        } 
        catch (IOException e)
        {
            e.printStackTrace();
            Alert.show("Can't retrieve ContactList from byte array! :-(");
        }
        
        return v;
    }
    
    private static void loadContacts()
    {
        // Starts empty, so any early return leaves an empty list rather than the previous one.
        contacts = new Vector();
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(RECORDSTORE_FILENAME, true);
            // A store with no records means nothing was saved yet.
            if (recordStore.getNumRecords() == 0)
            {
                // первый запуск
                return;
            }
            else
            {
                try
                {
                    // A version other than 1, or an error while reading it, deletes the whole
                    // store, messages included.
                    if (SettingsStore.getVersion(recordStore) != 1)
                    {
                        closeStore(recordStore);
                        // Nulled after closing so the finally block does not close the store
                        // twice.
                        recordStore = null;
                        RecordStore.deleteRecordStore(RECORDSTORE_FILENAME);
                        Alert.show("MsgHandler(): Invalid RMS version.\nOld RMS has been deleted.");
                        return;
                    }
                }
                catch (Exception e)
                {
                    // если ошибка при определении версии - удаляем RMS
                    closeStore(recordStore);
                    recordStore = null;
                    RecordStore.deleteRecordStore(RECORDSTORE_FILENAME);
                    Alert.show("MsgHandler(): Error of RMS version retrieving.");
                    return;
                }
            }
            byte[] data;
            if ((data = recordStore.getRecord(4)) == null)
            {
                return;
            }
            // On a checksum mismatch, the contacts stay empty and the store is kept.
            if (SettingsStore.readShort(recordStore, 2) != Checksum.crc16(data))
            {
                Alert.show("MsgHandler.loadContactList(): Invalid RMS data checksum.");
                return;
            }
            contacts = parseContacts(data);
        }
        catch (Exception e)
        {
            try
            {
                closeStore(recordStore);
                recordStore = null;
                RecordStore.deleteRecordStore(RECORDSTORE_FILENAME);
            }
            catch (RecordStoreException e2) {}
            Alert.show("Error: Can't load contact list from RMS!\n" + e.toString());
            e.printStackTrace();
        }
        finally
        {
            closeStore(recordStore);
        }
    }
    
    /**
     * Same steps as loadContacts, but for record 5 and the checksum in slot 3.
     */
    private static void loadMessages()
    {
        messages = new Vector();
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(RECORDSTORE_FILENAME, true);
            if (recordStore.getNumRecords() == 0)
            {
                // первый запуск
                return;
            }
            else
            {
                try
                {
                    if (SettingsStore.getVersion(recordStore) != 1)
                    {
                        closeStore(recordStore);
                        recordStore = null;
                        RecordStore.deleteRecordStore(RECORDSTORE_FILENAME);
                        Alert.show("MsgHandler(): Invalid RMS version.\nOld RMS has been deleted.");
                        return;
                    }
                }
                catch (Exception e)
                {
                    // если ошибка при определении версии - удаляем RMS
                    closeStore(recordStore);
                    recordStore = null;
                    RecordStore.deleteRecordStore(RECORDSTORE_FILENAME);
                    Alert.show("MsgHandler():Error of RMS version retrieving.");
                    return;
                }
            }
            byte[] data;
            if ((data = recordStore.getRecord(5)) == null)
            {
                return;
            }
            if (SettingsStore.readShort(recordStore, 3) != Checksum.crc16(data))
            {
                Alert.show("MsgHandler.loadMessagesList(): Invalid RMS data checksum.");
                return;
            }
            messages = parseMessages(data);
        }
        catch (Exception e)
        {
            try
            {
                closeStore(recordStore);
                recordStore = null;
                RecordStore.deleteRecordStore(RECORDSTORE_FILENAME);
            }
            catch (RecordStoreException e2) {}
            Alert.show("Error: Can't load messages list from RMS!\n" + e.toString());
            e.printStackTrace();
        }
        finally
        {
            closeStore(recordStore);
        }
    }
    
    private static void removeUnusedContacts()
    {
        synchronized (contacts)
        {
            // удаляем неиспользуемые контакты
            for (int i = contacts.size() - 1; i >= 0; i--)
            {
                if (((MessageScreens.Contact)contacts.elementAt(i)).state != 1)
                {
                    boolean unused = true;
                    // Stops at the first message that refers to this contact.
                    for (int j = 0; j < messages.size() && unused; j++)
                    {
                        if (((MessageScreens.Message)messages.elementAt(j)).contactId == ((MessageScreens.Contact)contacts.elementAt(i)).id)
                        {
                            unused = false;
                        }
                    }
                    if (unused) contacts.removeElementAt(i);
                }
            }
            // Saves even when nothing was removed.
            saveContacts();
        }
    }
    
    /**
     * Applies to the contact at currentIndex, which must be a valid contacts index. State 1
     * protects the contact from removeUnusedContacts at the next start.
     */
    public static void markSaved()
    {
        ((MessageScreens.Contact)contacts.elementAt(currentIndex)).state = 1;
        saveContacts();
    }
    
    public static void markUnsaved()
    {
        ((MessageScreens.Contact)contacts.elementAt(currentIndex)).state = 0;
        saveContacts();
    }
    
    /**
     * Removes every message of the named contact but keeps the contact itself.
     */
    public static void deleteMessages(String contactName)
    {
        int contactId = findContactId(contactName);
        int i = 0;
        while (i < messages.size())
        {
            if (((MessageScreens.Message)messages.elementAt(i)).contactId == contactId)
            {
                // Does not advance i, because removal shifts the next message into index i.
                messages.removeElementAt(i);
            }
            else
            {
                i++;
            }
        }
        saveMessages();
    }

    /**
     * Sends lastMessage unchanged but stores the resolved text when it starts with U+00A9.
     * lastMessage must be non-empty, since charAt(0) is read. The copy is stored as outgoing and
     * read, so it is never queued as pending.
     */
    public static void sendMessage(String name)
    {
        GameLogic.netGame.sendChatMessage(name, System.currentTimeMillis(), lastMessage);
        String text = lastMessage;
        if (lastMessage.charAt(0) == '\u00A9')
        {
            text = MessageScreens.resolveTemplate(lastMessage);
        }
        MessageStore.addMessage(name, text, DataUtils.formatDate(System.currentTimeMillis()), false, true);
        MessageScreens.inTemplateScreen = false;
    }
    
    /**
     * Accepts null so that error paths can call it whether or not the store was opened.
     */
    private static void closeStore(RecordStore recordStore)
    {
        try
        {
            if (recordStore != null) recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            Alert.show("MsgHandler: Error closing RMS!");
        }
    }
    
    public static String[] getContactNames()
    {
        return buildContactNames();
    }
    
    public static GameLogic getGame()
    {
        return game;
    }
}
