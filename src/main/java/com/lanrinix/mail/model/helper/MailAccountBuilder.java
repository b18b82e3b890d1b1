/*
 * Creates a MailAccount with defaults and lets callers override fields through chained setters. It
 * is not the default account, it has an empty signature and a new contact, and its color is chosen
 * once in the constructor. The color is the first entry of the colors resource array that no
 * existing account uses, or a random entry from that array when every color is taken or no
 * accounts are considered. Email and name are stored on the account's contact.
 */
package com.lanrinix.mail.model.helper;

import android.content.res.Resources;
import android.graphics.Color;

import com.lanrinix.mail.R;
import com.lanrinix.mail.model.MailAccount;
import com.lanrinix.mail.model.MailContact;
import com.lanrinix.mail.service.ServiceProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class MailAccountBuilder {
  private final List<MailAccount> allAccounts;

  private final MailAccount account;

  public MailAccountBuilder(Resources resources, List<MailAccount> allAccounts) {
    this.allAccounts = allAccounts;
    account = new MailAccount();
    // The color is picked during construction, so setColor can still replace it afterwards.
    account.setColor(getAccountColor(resources));
    account.setDefault(false);
    account.setSignature("");
    account.setContact(new MailContact());
  }

  public MailAccountBuilder setEmail(String email) {
    account.getContact().setEmailAddress(email);
    return this;
  }

  public MailAccountBuilder setName(String name) {
    account.getContact().setPersonal(name);
    return this;
  }

  public MailAccountBuilder setSignature(String signature) {
    account.setSignature(signature);
    return this;
  }

  public MailAccountBuilder setColor(int color) {
    account.setColor(color);
    return this;
  }

  public MailAccountBuilder setDefault(boolean isDefault) {
    account.setDefault(isDefault);
    return this;
  }

  public MailAccountBuilder setId(long id) {
    account.setId(id);
    return this;
  }

  /**
   * Returns the same instance every time, so calling a setter after create still changes an
   * account that was already handed out.
   */
  public MailAccount create() {
    return account;
  }

  private int getAccountColor(Resources resources) {

    List<Integer> colorsList = getColorsList(resources);

    List<MailAccount> existingAccounts = new ArrayList<>();
    // The given account list is taken into account only when a ServiceProvider instance exists;
    // otherwise an empty list is used, and the color is random.
    if (ServiceProvider.getInstance() != null) {
      existingAccounts = allAccounts;
    }
    if (existingAccounts.size() > 0) {
      Integer color = getNonOccupiedColor(existingAccounts, colorsList);
      if (color != null) {
        return color;
      }
    }

    return getRandomColor(colorsList);
  }

  /**
   * Walks the colors in resource order and returns the first one that no account uses, or null if
   * all are used. Example: with colors [A, B, C] and accounts colored A and C, the result is B.
   * The comparison unboxes the Integer, so equal values match.
   */
  private Integer getNonOccupiedColor(List<MailAccount> accounts, List<Integer> colorsList) {
    Integer color;
    Iterator<Integer> colorsIterator = colorsList.iterator();
    color = colorsIterator.next();
    while (color != null) {
      boolean occupied = false;
      for (MailAccount account : accounts) {
        if (account.getColor() == color) {
          occupied = true;
        }
      }
      if (!occupied) {
        break;
      } else {
        color = colorsIterator.hasNext() ? colorsIterator.next() : null;
      }
    }
    return color;
  }

  private int getRandomColor(List<Integer> colorsList) {
    Random randomGenerator = new Random();
    int randomIndex = randomGenerator.nextInt(colorsList.size());
    return colorsList.get(randomIndex);
  }

  private List<Integer> getColorsList(Resources resources) {
    List<Integer> colorsList = new ArrayList<>();
    String[] colorsArray = resources.getStringArray(R.array.colors);
    for (String colorString : colorsArray) {
      // Color.parseColor throws IllegalArgumentException on a string it cannot parse, and that
      // would abort account creation.
      int colorInt = Color.parseColor(colorString);
      colorsList.add(colorInt);
    }
    return colorsList;
  }
}
