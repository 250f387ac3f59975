var i18n = {
    en: {},
    fr: {
        "Sonos speakers on the local network": "Enceintes Sonos du réseau local",
        "Speaker addresses (comma separated)": "Adresses des enceintes (séparées par des virgules)",
        "Connecting...": "Connexion...", "No Sonos speaker answered": "Aucune enceinte Sonos n'a répondu",
        "Speakers found:": "Enceintes trouvées :", "Refresh": "Rafraîchissement"
    }
};
